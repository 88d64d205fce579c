/*
 * Checks that MisaRiaFileUtil.unzipFileToFolder unpacks a one-entry zip into a microservice
 * directory, and that it refuses entries that climb out of that directory or belong to another
 * microservice. Each test first creates or reuses the directory through
 * getMicroserviceDirectoryAndCreateItIfDoesNotExists. It then builds an archive in the JUnit
 * temporary folder with the zip helper. Finally it passes the microservice name, the archive path
 * and the directory path to the unzip call.
 */
package com.misaria.impl.util.file.zip;

import com.misaria.impl.util.file.MisaRiaFileUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Unzipping a microservice archive into the server home (the tests run in target/test-home/start).
 */
class MisaRiaFileZipUtilTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so archives built by
     * zip never outlive a test.
     */
    @TempDir
    Path temp;

    @Test
    void archiveIsUnpackedIntoItsMicroserviceDirectory() throws Exception {
        // The entry name starts with the microservice name. The assertion below reads the file at
        // lib/a.txt inside the directory, so that prefix is dropped when unpacking.
        File zip = zip("zipped", "zipped/lib/a.txt");
        File directory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateItIfDoesNotExists("zipped");

        MisaRiaFileUtil.unzipFileToFolder("zipped", zip.getCanonicalPath(), directory.getCanonicalPath());

        assertEquals("content", Files.readString(directory.toPath().resolve("lib/a.txt")));
    }

    @Test
    void entriesOutsideTheMicroserviceAreRefused() throws Exception {
        File directory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateItIfDoesNotExists("guarded");
        // This entry leaves the guarded tree through two parent steps. The final assertion checks
        // that nothing was written two levels above the directory.
        File climbing = zip("climbing", "guarded/../../escaped.txt");
        // An entry under another microservice name must be refused as well, even though it never
        // leaves the tree with parent steps.
        File foreign = zip("foreign", "other/a.txt");

        assertThrows(IllegalArgumentException.class,
                () -> MisaRiaFileUtil.unzipFileToFolder("guarded", climbing.getCanonicalPath(), directory.getCanonicalPath()));
        assertThrows(IllegalArgumentException.class,
                () -> MisaRiaFileUtil.unzipFileToFolder("guarded", foreign.getCanonicalPath(), directory.getCanonicalPath()));
        // The exception alone does not prove that nothing was written before it was thrown; this
        // check shows the climbing entry left no file behind.
        assertFalse(new File(directory.getParentFile().getParentFile(), "escaped.txt").exists());
    }

    /**
     * Builds a zip holding one entry of the given name whose content is the UTF-8 text the first
     * test reads back.
     */
    private File zip(String name, String entry) throws Exception {
        File file = temp.resolve(name + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("content".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return file;
    }
}
