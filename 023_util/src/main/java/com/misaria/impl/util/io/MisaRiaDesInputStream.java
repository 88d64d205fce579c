/*
 * Decodes the framed stream produced by MisaRiaDesOutputStream, where each plaintext byte is
 * stored as marker bytes followed by an 8-byte encrypted block. Both read methods first scan
 * forward until ten marker bytes have been seen, then read the next 8 bytes, decrypt them with the
 * cipher built from the password and salt, and keep only the first decrypted byte. The password
 * and salt must match those used on the writing side, otherwise decryption fails and an
 * IOException is thrown.
 */
package com.misaria.impl.util.io;

import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.security.exception.MisaRiaSecurityUtilException;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.crypto.Cipher;

public class MisaRiaDesInputStream extends InputStream
{
    protected PushbackInputStream inputStream;
    protected Cipher cipher;
    protected MisaRiaLogger misaRiaLogger;

    public MisaRiaDesInputStream(final InputStream inputStream, final char[] password,
                                final byte[] salt,
                                final MisaRiaLogger misaRiaLogger)
    {
        this.inputStream = new PushbackInputStream(inputStream);
        this.misaRiaLogger = misaRiaLogger;
        try
        {
            // A failure to build the cipher surfaces from the constructor as an unchecked
            // IllegalArgumentException.
            cipher = MisaRiaSecurityUtil.getDecryptedPBEWithMD5AndDESCipher(password, salt);
        }
        catch (MisaRiaSecurityUtilException e)
        {
            throw new IllegalArgumentException("can not getting Cipher instance caused by:", e);
        }
    }

    /**
     * Masking keeps a decoded byte in 0..255, so -1 only ever means the stream ended while
     * scanning for the marker.
     */
    @Override
    public int read() throws IOException
    {
        final byte[] temp8PaddedBuffer = new byte[8];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
        // The scan gives up after 999 bytes; if no marker has matched by then, the next 8 bytes
        // are decrypted anyway.
        int protocolCounter = 0;
        // skip until the ten marker bytes preceding each encrypted block have been read
        while (++protocolCounter < 1000)
        {
            int next = inputStream.read();
            if (next < 0)
                return -1;
            byteArrayOutputStream.write(next);
            if (isCorrectlyProtocolBuffer(byteArrayOutputStream.toByteArray()))
                break;
        }
        // Exactly 8 bytes are taken as one cipher block, the block size this reader assumes for
        // every encrypted byte.
        for (int i = 0; i < 8; i++)
        {
            temp8PaddedBuffer[i] = (byte) inputStream.read();
        }
        try
        {
            final byte[] decryptedByteArray = cipher.doFinal(temp8PaddedBuffer);
            if (decryptedByteArray != null && decryptedByteArray.length > 0)
                return decryptedByteArray[0] & 0xFF;
            else
                throw new IOException("result of decrypted operation is null or zero length");
        }
        catch (Throwable e)
        {
            throw new IOException("can not decrypt byte caused by:", e);
        }
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        final byte[] temp8PaddedBuffer = new byte[8];
        // At most 256 bytes are decoded per call whatever len is, e.g. len 1000 yields at most
        // 256.
        if (len > 256)
            len = 256;
        try
        {
            int counter = 0;
            for (int i = 0; i < len; i++)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
                int protocolCounter = 0;
                while (++protocolCounter < 1000)
                {
                    int next = inputStream.read();
                    // End of input during the marker scan ends the call, returning the count
                    // decoded so far, or -1 if none.
                    if (next < 0)
                        return counter == 0 ? -1 : counter;
                    byteArrayOutputStream.write(next);
                    if (isCorrectlyProtocolBuffer(byteArrayOutputStream.toByteArray()))
                        break;
                }
                byteArrayOutputStream.reset();
                for (int j = 0; j < 8; j++)
                {
                    temp8PaddedBuffer[j] = (byte) inputStream.read();
                }
                byte[] decryptedByteArray = new byte[1];
                try
                {
                    decryptedByteArray = cipher.doFinal(temp8PaddedBuffer);
                }
                catch (Throwable e)
                {
                    throw new IOException("can not decrypt byte caused by:", e);
                }
                b[off + i] = decryptedByteArray[0];
                ++counter;
                // Stops early once the source reports nothing available, so a call may return
                // fewer bytes than requested even if more arrive later.
                if (inputStream.available() <= 0)
                    break;
            }
            if (counter == 0)
                return -1;
            else
                return counter;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new IOException("can not decrypt byte caused by:", e);
        }
    }

    @Override
    public int available() throws IOException
    {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        inputStream.close();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Counts bytes equal to 15 anywhere in the buffer, not only consecutive ones, and matches at
     * exactly ten. Because bytes are added one at a time, the first match comes when the tenth
     * such byte arrives, e.g. ten 15s in a row match after the tenth read.
     */
    private boolean isCorrectlyProtocolBuffer(byte[] buffer)
    {
        int counter = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            if (buffer[i] == 15)
                ++counter;
        }
        if (counter == 10)
            return true;
        else
            return false;
    }
}
