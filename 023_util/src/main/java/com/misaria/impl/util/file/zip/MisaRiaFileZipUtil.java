package com.misaria.impl.util.file.zip;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Represents util methods for misaria zips.
 *
 */
public class MisaRiaFileZipUtil {

    /**
     * Disable creation of object instance.
     */
    private MisaRiaFileZipUtil() {
    }

    /**
     * Method for packaging folder into zip.
     *
     * @param srcFolderPath path to the source folder.
     * @param destZipFile   destination path for the archive file.
     * @throws MisaRiaFileUtilException exception occurred during operation.
     */
    public static void zipFolder(String srcFolderPath, String destZipFile) throws MisaRiaFileUtilException {
        // Both streams are declared outside the try so the finally block can close whatever was
        // opened.
        ZipOutputStream zip = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destZipFile);
            zip = new ZipOutputStream(fileOutputStream);
            // An empty path marks the top level, so every entry name starts with the source
            // folder's own name.
            addFolderToZip("", new File(srcFolderPath), zip);
        } catch (Exception ex) {
            throw new MisaRiaFileUtilException("an error occurred during packaging:" + srcFolderPath + " to:" + destZipFile + " caused by:", ex);
        } finally {
            try {
                if (zip != null) {
                    // The zip must be closed so the archive is finished before the file is
                    // released.
                    zip.flush();
                    zip.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ex) {
                throw new MisaRiaFileUtilException("an error occurred during closing resources during packaging:" + srcFolderPath + " to:" + destZipFile + " caused by:", ex);
            }
        }
    }

    /**
     * Method for adding folder to zip.
     *
     * @param path      destination folder.
     * @param srcFolder source folder.
     * @param zip       instance of {@link ZipOutputStream}.
     * @throws MisaRiaFileUtilException exception occurred during operation.
     */
    private static void addFolderToZip(String path, File srcFolder, ZipOutputStream zip)
            throws MisaRiaFileUtilException {
        // Entry names are built recursively. Zipping "app" that holds conf/x.yml goes "" to "app"
        // to "app/conf", giving the entry "app/conf/x.yml", with SYSTEM_FILE_SEP between parts.
        for (String fileName : srcFolder.list()) {
            // Only top-level items get the bare folder name; deeper levels append it to the path
            // built so far.
            if (path.equals("")) {
                addFileToZip(srcFolder.getName(), new File(srcFolder + MisaRiaConstants.SYSTEM_FILE_SEP + fileName), zip);
            } else {
                addFileToZip(path + MisaRiaConstants.SYSTEM_FILE_SEP + srcFolder.getName(), new File(srcFolder + MisaRiaConstants.SYSTEM_FILE_SEP + fileName), zip);
            }
        }
    }

    /**
     * Method for add file to zip.
     *
     * @param path    destination folder.
     * @param srcFile source file.
     * @param zip     instance of {@link ZipOutputStream}.
     * @throws MisaRiaFileUtilException exception occurred during operation.
     */
    private static void addFileToZip(String path, File srcFile, ZipOutputStream zip)
            throws MisaRiaFileUtilException {

        // Directories recurse and only regular files get entries, so empty directories never
        // appear in the archive.
        if (srcFile.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = null;
            try {
                in = new FileInputStream(srcFile);
                // putNextEntry closes the previous entry, so entries are not closed explicitly
                // here.
                zip.putNextEntry(new ZipEntry(path + MisaRiaConstants.SYSTEM_FILE_SEP + srcFile.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } catch (Exception ex) {
                throw new MisaRiaFileUtilException("an error occurred during adding file from:" + srcFile + " to:" + path + " caused by:", ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        throw new MisaRiaFileUtilException("an error occurred during closing resources during adding file from:" + srcFile + " to:" + path + " caused by:", ex);
                    }
                }
            }
        }
    }

    /**
     * Method for unzipping the contents of a file.
     *
     * @param microserviceName          name of the application is expected as the first entry in the archive directory.
     * @param sourceFilePath            source file path.
     * @param destinationDirectoryPath  destination directory path.
     */
    public static void unzipFileToFolder(String microserviceName, String sourceFilePath, String destinationDirectoryPath) throws MisaRiaFileUtilException {
        ZipInputStream zipInputStream = null;
        try {
            File zipFile = new File(sourceFilePath);
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            // Each entry is checked as it is read, so entries before a rejected one are already on
            // disk.
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                // The first path segment must equal microserviceName. Splitting on either slash
                // accepts names zipped with SYSTEM_FILE_SEP on any platform, e.g. "svc\lib\a.jar"
                // gives "svc".
                if (!(entry.getName().split("[\\\\/]", -1)[0].equals(microserviceName))) {
                    // IllegalArgumentException is not caught below and reaches the caller
                    // unwrapped.
                    throw new IllegalArgumentException("top level directory must be application name (path='" + entry.getName() + "').");
                }
                unpackEntry(zipInputStream, entry, new File(destinationDirectoryPath));
                zipInputStream.closeEntry();
            }
        } catch (final FileNotFoundException ex) {
            throw new MisaRiaFileUtilException("error opening file caused by:", ex);
        } catch (final IOException ex) {
            throw new MisaRiaFileUtilException("error while unpacking file caused by:", ex);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ex) {
                    throw new MisaRiaFileUtilException("an error occurred during closing zipInputStream caused by:", ex);
                }
            }
        }
    }

    /**
     * Method for unpacking file.
     *
     * @param zipInputStream         input steam.
     * @param entry                  source zip entry.
     * @param destinationDirectory   destination directory.
     */
    private static void unpackEntry(ZipInputStream zipInputStream, ZipEntry entry, File destinationDirectory) throws MisaRiaFileUtilException {
        String filename = entry.getName();
        // Entries resolve against the parent of the destination, because their names already begin
        // with the microservice name. For example, destination /opt/apps/svc and entry svc/a.txt
        // give /opt/apps/svc/a.txt.
        File newFile = new File(destinationDirectory.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + filename);
        try {
            // The base is the entry's top level folder under the parent, e.g. /opt/apps/svc.
            String baseRoot = new File(destinationDirectory.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + filename.split("[\\\\/]", -1)[0]).getCanonicalPath();
            String basePath = baseRoot;
            // The trailing separator stops a sibling like /opt/apps/svc2 from passing as inside
            // /opt/apps/svc.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve ".." segments, so entries that climb out of the base are
            // rejected before anything is written.
            String newFilePath = newFile.getCanonicalPath();
            if (!newFilePath.equals(baseRoot) && !newFilePath.startsWith(basePath)) {
                throw new IllegalArgumentException("entry is outside of the target directory (path='" + filename + "').");
            }
        } catch (IOException ex) {
            throw new MisaRiaFileUtilException("an error occurred during unpacking to destination directory:" + destinationDirectory + " caused by:", ex);
        }
        if (entry.isDirectory()) {
            try {
                MisaRiaFileCommonUtil.createDirectoryIfNeeded(newFile.getCanonicalPath());
            } catch (IOException ex) {
                throw new MisaRiaFileUtilException("an error occurred during unpacking to destination directory:" + destinationDirectory + " caused by:", ex);
            }
        } else {
            // Parents are created for file entries, since archives such as those from zipFolder
            // carry no directory entries.
            String parentPath = newFile.getParent();
            MisaRiaFileCommonUtil.createDirectoryIfNeeded(parentPath);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(newFile);
                int length;
                byte buffer[] = new byte[1024];
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((length = zipInputStream.read(buffer, 0, 1024)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
            } catch (Exception ex) {
                throw new MisaRiaFileUtilException("an error occurred during unpacking to destination directory:" + destinationDirectory + " caused by:", ex);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        throw new MisaRiaFileUtilException("an error occurred during closing fileOutputStream caused by:", ex);
                    }
                }
            }
        }
    }
}
