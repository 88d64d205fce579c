/*
 * Encrypts data one byte at a time: each write(int) passes the single byte through the cipher and
 * writes the ten-byte marker, then the cipher output, to the wrapped stream. This is the framing
 * that MisaRiaDesInputStream scans for. Each plaintext byte costs ten bytes plus the cipher
 * output, e.g. 18 bytes when the cipher returns 8.
 */
package com.misaria.impl.util.io;

import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.security.exception.MisaRiaSecurityUtilException;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

public class MisaRiaDesOutputStream extends OutputStream
{
    protected OutputStream outputStream;
    /**
     * Number of marker bytes copied from startArray into each frame; it must equal that array's
     * length.
     */
    protected final int LENGTH = 10;
    // marker written before every encrypted byte
    private static byte startArray[] =
            {
                    15, 15, 15, 15, 15, 15, 15, 15, 15, 15
            };
    protected Cipher cipher;

    public MisaRiaDesOutputStream(final OutputStream outputStream, final char[] password,
                                 final byte[] salt)
    {
        this.outputStream = outputStream;
        try
        {
            cipher = MisaRiaSecurityUtil.getEncryptedPBEWithMD5AndDESCipher(password, salt);
        }
        catch (MisaRiaSecurityUtilException e)
        {
            throw new IllegalArgumentException("can not getting Cipher instance caused by:", e);
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        // Only the low 8 bits of b are encrypted, as the OutputStream.write contract requires.
        final byte rawByte = (byte) b;
        try
        {
            final byte encryptedByte[] = cipher.doFinal(new byte[]{rawByte});
            final byte[] tempBuffer = new byte[LENGTH + encryptedByte.length];
            System.arraycopy(startArray, 0, tempBuffer, 0, LENGTH);
            System.arraycopy(encryptedByte, 0, tempBuffer, LENGTH, encryptedByte.length);
            // Marker and ciphertext go out in a single write, so they stay adjacent in the
            // underlying stream.
            outputStream.write(tempBuffer);
        }
        catch (Throwable e)
        {
            // Cipher and stream failures alike reach the caller as IOException.
            throw new IOException("can not encrypt byte caused by:", e);
        }
    }

    @Override
    public void flush() throws IOException
    {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException
    {
        outputStream.close();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
