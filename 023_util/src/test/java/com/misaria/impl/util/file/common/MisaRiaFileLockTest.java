/*
 * Tests that the disk queue's lock structure cannot be obtained on a file that another JVM has
 * locked. The test relaunches this same class as a separate program and waits for its locked line.
 * It then expects the util to throw, and in the finally block it kills the other process and waits
 * for it to exit.
 */
package com.misaria.impl.util.file.common;

import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The disk queue's lock structure is refused while another program holds the file's lock.
 */
class MisaRiaFileLockTest {

    /**
     * The other program: locks the file given, says so, and holds the lock until its input ends.
     */
    public static void main(String[] args) throws Exception {
        try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
             FileLock lock = channel.lock()) {
            System.out.println("locked");
            System.in.read();
        }
    }

    @Test
    void aFileLockedByAnotherProgramIsRefused(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("lock");
        // A second JVM is needed because Java file locks are held on behalf of the whole virtual
        // machine; it reuses this JVM's executable and class path.
        Process other = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), MisaRiaFileLockTest.class.getName(), file.toString()).start();
        try {
            // Blocks until the child has printed its line, so its lock is already held before the
            // util tries to take one.
            assertEquals("locked", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            assertThrows(MisaRiaFileUtilException.class, () -> MisaRiaFileCommonUtil.getLockFileStructure(file.toFile()));
        } finally {
            other.destroy();
            other.waitFor();
        }
    }
}
