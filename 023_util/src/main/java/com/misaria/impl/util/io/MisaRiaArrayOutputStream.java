/*
 * Fans each byte out to every stream in the array, in order, and flushes each stream right after
 * the byte; with a null array, writes are silently discarded.
 */
package com.misaria.impl.util.io;

import java.io.IOException;
import java.io.OutputStream;

public class MisaRiaArrayOutputStream extends OutputStream
{
    private OutputStream[] outputStreams;

    public MisaRiaArrayOutputStream(OutputStream[] outputStreams)
    {
        this.outputStreams = outputStreams;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (outputStreams != null)
        {
            for (OutputStream outputStream : outputStreams)
            {
                outputStream.write(b);
                outputStream.flush();
            }
        }
    }
}
