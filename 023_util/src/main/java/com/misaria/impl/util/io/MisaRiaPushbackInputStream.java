package com.misaria.impl.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that records every byte it reads, so that after a look at the start of a message
 * unreadAllReadBytes() can hand the same bytes out again. Recording stops at that call, and the
 * stream then reads the recorded bytes first and the underlying stream after them.
 */
public class MisaRiaPushbackInputStream extends InputStream {

    private final InputStream inputStream;

    private ByteArrayOutputStream recordedBytes = new ByteArrayOutputStream();

    private byte[] replayBytes;

    private int replayPosition;

    public MisaRiaPushbackInputStream(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("input stream can not be null");
        }
        this.inputStream = inputStream;
    }

    /**
     * Makes the following reads return, from the first one, every byte read so far. It may be
     * called only once.
     */
    public synchronized void unreadAllReadBytes() {
        if (recordedBytes == null) {
            throw new IllegalStateException("read bytes have already been unread");
        }
        replayBytes = recordedBytes.toByteArray();
        replayPosition = 0;
        recordedBytes = null;
    }

    @Override
    public synchronized int read() throws IOException {
        if (replayBytes != null && replayPosition < replayBytes.length) {
            return replayBytes[replayPosition++] & 0xFF;
        }
        int value = inputStream.read();
        if (value != -1 && recordedBytes != null) {
            recordedBytes.write(value);
        }
        return value;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (replayBytes != null && replayPosition < replayBytes.length) {
            int count = Math.min(length, replayBytes.length - replayPosition);
            System.arraycopy(replayBytes, replayPosition, buffer, offset, count);
            replayPosition += count;
            return count;
        }
        int count = inputStream.read(buffer, offset, length);
        if (count > 0 && recordedBytes != null) {
            recordedBytes.write(buffer, offset, count);
        }
        return count;
    }

    @Override
    public synchronized int available() throws IOException {
        int replayLeft = replayBytes != null ? replayBytes.length - replayPosition : 0;
        return replayLeft + inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
