/*
 * Round-trips one printed line through MisaRiaDesOutputStream and MisaRiaDesInputStream, using the
 * same password and salt on both sides. It then checks that the reader reaches end of stream right
 * after that line. The PrintStream is closed before the encrypted bytes are taken, so everything
 * written has been flushed into the byte array first.
 */
package com.misaria.impl.util.io;

import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The console's DES stream: text printed through MisaRiaDesOutputStream reads back through
 * MisaRiaDesInputStream, and the end of the encrypted stream is the reader's end of stream.
 */
class MisaRiaDesStreamTest {

    /**
     * The timeout runs the body on its own thread. A reader that blocks instead of reporting end
     * of stream fails after ten seconds rather than hanging the run.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void printedLineReadsBackAndTheEncryptedStreamsEndEndsIt() throws Exception {
        char[] password = "misaria-console".toCharArray();
        // The salt is given as hex and turned into bytes by MisaRiaSecurityUtil; both streams must
        // get the same bytes for the text to read back.
        byte[] salt = MisaRiaSecurityUtil.hexToBytes("5a3c9e1f7b2d4068".toCharArray());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (PrintStream printStream = new PrintStream(new MisaRiaDesOutputStream(encrypted, password, salt), true, StandardCharsets.UTF_8)) {
            printStream.println("show");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new MisaRiaDesInputStream(new ByteArrayInputStream(encrypted.toByteArray()), password, salt, null), StandardCharsets.UTF_8));
        assertEquals("show", reader.readLine());
        // A null second line shows that the decrypting stream reports end of stream once the
        // encrypted bytes run out.
        assertNull(reader.readLine());
    }
}
