/*
 * Immutable holder for one stream element: all three values are set in the constructor and only
 * read afterwards, and the class is Serializable so storages can persist or ship it.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.element;

import java.io.Serializable;

/**
 * One element of a stream channel: its serialized content, a random id by which the garbage
 * manager removes it, and the time it was put, which its timeout is measured from.
 */
public class MisaRiaStreamChannelElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private long putTimeInMilliseconds;

    private String elementId;

    /**
     * Stored as the same array that was passed in, and getContent returns it uncopied, so changing
     * that array changes the element.
     */
    private byte[] content;

    public MisaRiaStreamChannelElement(long putTimeInMilliseconds, String elementId, byte[] content) {
        this.putTimeInMilliseconds = putTimeInMilliseconds;
        this.elementId = elementId;
        this.content = content;
    }

    public long getPutTimeInMilliseconds() {
        return putTimeInMilliseconds;
    }

    public String getElementId() {
        return elementId;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Prints the content length instead of the bytes, and -1 when content is null; 3 bytes
        // show as contentLength=3.
        return "MisaRiaStreamChannelElement{putTimeInMilliseconds=" + putTimeInMilliseconds + ", elementId=" + elementId
                + ", contentLength=" + (content == null ? -1 : content.length) + "}";
    }
}
