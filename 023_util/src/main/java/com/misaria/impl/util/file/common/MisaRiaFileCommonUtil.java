package com.misaria.impl.util.file.common;

import com.misaria.impl.util.file.common.structure.MisaRiaLockChannel;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Class contains common methods for dealing with files
 */
public class MisaRiaFileCommonUtil {
    /**
     * Disable constructor
     */
    private MisaRiaFileCommonUtil() { }

    /**
     * Method copy all directory content to specified target
     *
     * @param srcPath path to source directory
     * @param destPath path to destination directory
     */
    public static void copyDirectoryContent(String srcPath, String destPath) throws MisaRiaFileUtilException {
        // The copy is recursive, and each call closes only the streams it opened, so at most one
        // pair is open at a time. Existing target files are overwritten. A directory is created
        // only when its source is a directory, so copying a single file needs dest's parent to
        // exist already.
        File src = new File(srcPath);
        File dest = new File(destPath);
        InputStream in = null;
        OutputStream out = null;

        try {

            // A src that is neither an existing directory nor a readable file falls to the file
            // branch, where FileInputStream throws and the error is wrapped.
            if (src.isDirectory()) {

                /*
                if directory not exists, create it
                */
                createDirectoryIfNeeded(dest.getCanonicalPath());

                /*
                list all the directory contents
                */
                String files[] = src.list();

                if (files != null) {
                    for (String fileName : files) {
                        /*
                        construct the src and dest file structure
                        */
                        File srcFile = new File(src, fileName);
                        File destFile = new File(dest, fileName);
                        /*
                        recursive copy
                        */
                        copyDirectoryContent(srcFile.getCanonicalPath(),destFile.getCanonicalPath());
                    }
                }

            } else {
                /*
                if file, then copy it
                Use bytes stream to support all file types
                */
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];
                int length;
                /*
                copy the file content in bytes
                */
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred during copy folder caused by:",e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                throw new MisaRiaFileUtilException("an error occurred during closing input stream caused by:",e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                throw new MisaRiaFileUtilException("an error occurred during closing output stream caused by:",e);
            }
        }

    }

    /**
     * Method delete recursively all files from specified path to folder
     *
     * @param path path to directory which we want delete
     */
    public static void deleteRecursive(String path) throws MisaRiaFileUtilException {
        // Deletion is depth-first: files and sub-directories go first, because File.delete only
        // removes an empty directory. The first file that cannot be deleted stops the walk, and
        // the remaining entries stay. A missing path does nothing.
        File file = new File(path);
        if (file.exists()) {
            try {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            if (!f.delete()) {
                                throw new MisaRiaFileUtilException("can not delete file:" + f.getCanonicalPath() + " caused by another process hold them");
                            }
                        } else {
                            deleteRecursive(f.getCanonicalPath());
                        }
                    }
                }
                file.delete();
            } catch (Exception e) {
                // Failures from deeper levels, including the MisaRiaFileUtilException above, are
                // caught here and wrapped again, once per directory level.
                throw new MisaRiaFileUtilException("an error occurred during recursive deleting files from path:" + path + " caused by:", e);
            }
        }
    }

    /**
     * Method delete recursively all files from specified path to folder
     *
     * @param path path to directory which we want delete
     */
    public static void deleteRecursive(String path,MisaRiaLogger misaRiaLogger) throws MisaRiaFileUtilException {
        // This is the same walk as deleteRecursive, but a file that cannot be deleted is only
        // logged and the walk goes on. The directory holding that file then stays, since it is not
        // empty. misaRiaLogger is used only when such a delete fails.
        File file = new File(path);
        if (file.exists()) {
            try {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            if (!f.delete()) {
                                misaRiaLogger.warn("can not delete file:" + f.getCanonicalPath() + " caused by another process hold them");
                            }
                        } else {
                            deleteRecursive(f.getCanonicalPath(), misaRiaLogger);
                        }
                    }
                }
                file.delete();
            } catch (Exception e) {
                throw new MisaRiaFileUtilException("an error occurred during recursive deleting files from path:" + path + " caused by:", e);
            }
        }
    }


    /**
     * Method delete recursively all files from specified path to folder
     *
     * @param path path to directory which we want delete
     * @param exceptionOnNotDelete boolean if we want throw exception on cant delete file
     */
    public static void deleteRecursiveContent(String path, boolean exceptionOnNotDelete) throws MisaRiaFileUtilException {
        // Unlike deleteRecursive, this never deletes a directory. The starting directory and every
        // sub-directory remain, emptied of files only. With exceptionOnNotDelete false, files that
        // cannot be deleted are skipped without notice.
        File file = new File(path);
        if (file.exists()) {
            try {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            if (!f.delete()) {
                                if (exceptionOnNotDelete) {
                                    throw new MisaRiaFileUtilException("can not delete file:" + f.getCanonicalPath() + " caused by another process hold them");
                                }
                            }
                        } else {
                            deleteRecursiveContent(f.getCanonicalPath(),exceptionOnNotDelete);
                        }
                    }
                }
            } catch (Exception e) {
                throw new MisaRiaFileUtilException("an error occurred during deleting file caused by:", e);
            }
        }
    }

    /**
     * Method move all files from one directory to another
     * @param sourceDirectoryPath source directory to from move files
     * @param destinationDirectoryPath destination directory to move all files
     * @throws MisaRiaFileUtilException thrown if any error will occurred
     */
    public static void moveDirectoryContentTo(String sourceDirectoryPath, String destinationDirectoryPath) throws MisaRiaFileUtilException {

        Path sourceDir = Paths.get(sourceDirectoryPath);
        Path destinationDir = Paths.get(destinationDirectoryPath);
        // The source directory itself is left in place, empty on success. The stream is closed by
        // try-with-resources even when a move fails.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(sourceDir)) {
            for (Path path : directoryStream) {
                Path destinationFile = destinationDir.resolve(path.getFileName());
                // Only top-level entries are moved, and a directory moves as one entry.
                // REPLACE_EXISTING overwrites an existing target file, but a non-empty target
                // directory of the same name makes the move fail, as does moving a non-empty
                // directory to another file store. The destination directory must exist. Entries
                // moved before a failure stay moved.
                Files.move(path, destinationFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }catch (IOException e){
            throw new MisaRiaFileUtilException("an error occurred during moving files from:" + sourceDirectoryPath + " to:" + destinationDirectoryPath + " caused by:" , e);
        }

    }

    /**
     * Method create a directory if that path not exists
     *
     * @param directory directory which has to be created
     *
     * @return created directory
     *
     * @throws MisaRiaFileUtilException throw when in creating directory will occurred some error which will be wrapped by this exception
     */
    public static File createDirectoryIfNeeded(File directory) throws MisaRiaFileUtilException {
        try {
            // The canonical path is taken first, so an unresolvable path fails here as a wrapped
            // error. An existing path is returned unchanged even when it is a regular file rather
            // than a directory.
            String path = directory.getCanonicalPath();
            if (directory.exists()) {
                return directory;
            }
            if (directory.mkdirs() == false) {
                throw new MisaRiaFileUtilException("cannot create directory path:" + path);
            }
        } catch (MisaRiaFileUtilException e) {
            // This is rethrown as is, so the mkdirs failure is not wrapped a second time by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred during creating directory caused by:", e);
        }

        return directory;
    }

    /**
     * Method create a directory if that path not exists
     *
     * @param path path to directory which has to be created
     *
     * @return created directory
     *
     * @throws MisaRiaFileUtilException throw when in creating directory will occurred some error which will be wrapped by this exception
     */
    public static File createDirectoryIfNeeded(String path) throws MisaRiaFileUtilException {
        File directory = getFileFromPath(path);
        return createDirectoryIfNeeded(directory);
    }

    /**
     * Method will create a file if that path not exists
     *
     * @param file file which as to be created
     *
     * @throws MisaRiaFileUtilException thrown if occurred some error on creating can be thrown
     */
    public static File createFileIfNeeded(File file) throws MisaRiaFileUtilException {
        // isFileExists throws when the path exists as a directory, so this never returns a
        // directory. If another process creates the file between the check and createNewFile,
        // createFile fails with FileAlreadyExistsException, which is wrapped.
        if (isFileExists(file)) {
            return file;
        }

        return createNewFile(file);
    }

    /**
     * Method will create a file if that path not exists
     *
     * @param path path to file which as to be created
     *
     * @return created file
     *
     * @throws MisaRiaFileUtilException thrown if occurred some error on creating can be thrown
     */
    public static File createFileIfNeeded(String path) throws MisaRiaFileUtilException {
        File file = getFileFromPath(path);
        return createFileIfNeeded(file);
    }

    /**
     * Method that checks if file directory has subdirectory which has name which is in subdirectoryName variable
     *
     * @param directory Directory to check
     * @param subdirectoryName subdirectory name which should be exists in directory
     *
     * @return File if subdirectory exists or null if not
     *
     * @throws MisaRiaFileUtilException throw when any error occurred
     */
    public static File getProperSubdirectoryFromDirectory(File directory, String subdirectoryName) throws MisaRiaFileUtilException {
        try {
            // The name match is exact and case-sensitive. This returns null when nothing matches,
            // and also when the directory cannot be listed, for example when it does not exist.
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().equals(subdirectoryName);
                }
            });
            if (files != null && files.length > 0){
                return files[0];
            }
            return null;
        } catch (Throwable th) {
            throw new MisaRiaFileUtilException("an error occurred during getting subdirectories from directory caused by:", th);
        }
    }

    /**
     * Method that get subdirectories from given directory
     *
     * @param directory Directory to check
     *
     * @return File[] if subdirectory exists or null if not
     *
     * @throws MisaRiaFileUtilException throw when any error occurred
     */
    public static File[] getOnlySubdirectoriesFromDirectoryAsFileArray(File directory) throws MisaRiaFileUtilException {
        try {
            // listFiles returns null when the directory does not exist or cannot be read, and that
            // null is passed on to the caller.
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            return files;
        } catch (Throwable th) {
            throw new MisaRiaFileUtilException("an error occurred during getting subdirectories from directory caused by:", th);
        }
    }

    /**
     * Method that get subdirectories from given directory
     *
     * @param directoryPath Directory path to check
     *
     * @return File[] if subdirectory exists or null if not
     *
     * @throws MisaRiaFileUtilException throw when any error occurred
     */
    public static File[] getOnlySubdirectoriesFromDirectoryAsFileArray(String directoryPath) throws MisaRiaFileUtilException {
        try {
            File directory = getFileFromPath(directoryPath);
            return getOnlySubdirectoriesFromDirectoryAsFileArray(directory);
        } catch (Throwable th) {
            throw new MisaRiaFileUtilException("an error occurred during getting subdirectories from directory caused by:", th);
        }
    }

    /**
     * Method get file from path which has been given by user
     *
     * @param path given by user
     *
     * @return file from path
     */
    public static File getFileFromPath(String path) {
        return new File(path);
    }

    /**
     * Method what return information if directory from path is empty or not
     *
     * @param path given by user
     *
     * @return boolean if directory from path is empty or not
     *
     * @throws MisaRiaFileUtilException throw if any error will occurred
     */
    public static boolean isEmptyDirectory(String path) throws MisaRiaFileUtilException {
        File directory = getFileFromPath(path);

        if (directory == null || !directory.exists()) {
            throw new MisaRiaFileUtilException("given path:" + path + " does not exists");
        }

        if (!directory.isDirectory()) {
            throw new MisaRiaFileUtilException("given path:" + path + " is not a directory");
        }

        // A null listing, which File.list returns on an I/O error, counts as empty.
        String[] list = directory.list();

        if (list != null && list.length > 0) {
            return false;
        }

        return true;
    }

    /**
     * Method what return all files from given directory
     *
     * @param path given by user
     *
     * @return array of all files from directory
     *
     * @throws MisaRiaFileUtilException throw if any error will occurred
     */
    public static File[] getFilesFromDirectory(String path) throws MisaRiaFileUtilException {
        File directory = getFileFromPath(path);

        if (directory == null || !directory.exists()) {
            throw new MisaRiaFileUtilException("given path:" + path + " does not exists");
        }

        if (!directory.isDirectory()) {
            throw new MisaRiaFileUtilException("given path:" + path + " is not a directory");
        }

        // The result may be null on an I/O error during listing, even after the checks above.
        File[] list = directory.listFiles();

        return list;
    }

    /**
     * Method what return all files from given directory where they has specified extension
     *
     * @param path given directory by user
     * @param extPattern extension pattern
     *
     * @return list of files from path
     *
     * @throws MisaRiaFileUtilException throw if any error will occurred
     */
    public static List<File> getFilesFromDirectoryByExtension(String path, String extPattern) throws MisaRiaFileUtilException {
        // extPattern is a plain, case-sensitive suffix, not a pattern: ".yml" matches "a.yml", and
        // "yml" also matches "ayml". Sub-directories are searched recursively. A missing path or a
        // non-directory gives an empty list rather than an exception.
        List<File> resultList = new LinkedList<File>();
        try {
            File mainDirectory = new File(path);
            if (mainDirectory != null && mainDirectory.exists() && mainDirectory.isDirectory()) {
                File[] files = mainDirectory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            resultList.addAll(getFilesFromDirectoryByExtension(f.getCanonicalPath(), extPattern));
                        } else if (f.getName().endsWith(extPattern)) {
                            resultList.add(f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred during getting files from directory caused by:", e);
        }
        return resultList;
    }

    /**
     * Method what checks if given path is valid for directory
     *
     * @param directory path to directory
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isDirectoryExists(File directory) throws MisaRiaFileUtilException {
        try {
            // This returns false when nothing exists at the path and true only for a directory. An
            // existing path that is not a directory throws instead of returning false.
            String path = directory.getCanonicalPath();
            boolean flag = Files.exists(Paths.get(path));
            if (flag) {
                if (!directory.isDirectory()) {
                    throw new MisaRiaFileUtilException("given path:" + path + " is not a directory");
                }
            }
            return flag;
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred while checking if the directory exists caused by:", e);
        }
    }

    /**
     * Method what checks if given path is valid for directory
     *
     * @param pathToDirectory path to directory
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isDirectoryExists(String pathToDirectory) throws MisaRiaFileUtilException {
        File file = getFileFromPath(pathToDirectory);
        return isDirectoryExists(file);
    }

    /**
     * Method what check if given path is valid for file
     *
     * @param file file to check
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isFileExists(File file) throws MisaRiaFileUtilException {
        try {
            // This returns false when nothing exists at the path and true only for a regular file.
            // An existing directory throws instead of returning false.
            String path = file.getCanonicalPath();
            boolean flag = Files.exists(Paths.get(path));
            if (flag) {
                if (!file.isFile()) {
                    throw new MisaRiaFileUtilException("given path:" + path + " is not a file");
                }
            }
            return flag;
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred while checking if the file exists caused by:", e);
        }
    }

    /**
     * Method what check if given path is valid for file
     *
     * @param pathToFile file to check
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isFileExists(String pathToFile) throws MisaRiaFileUtilException {
        File file = getFileFromPath(pathToFile);
        return isFileExists(file);
    }

    /**
     * Method what check if given path is valid for file
     *
     * @param file file to check
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isExists(File file) throws MisaRiaFileUtilException {
        try {
            // This is true for files and directories alike, with no check of the type.
            String pathToFile = file.getCanonicalPath();
            return Files.exists(Paths.get(pathToFile));
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an error occurred while checking if the file exists caused by:", e);
        }
    }

    /**
     * Method what check if given param is directory
     *
     * @param file file to check
     *
     * @return true or false value
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean isDirectory(File file) throws MisaRiaFileUtilException {
        try {
            if (!file.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred while checking if the file is directory caused by:", e);
        }
        return true;
    }

    /**
     * Method what creates new file
     *
     * @param file file to create
     *
     * @return created file
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static File createNewFile(File file) throws MisaRiaFileUtilException {
        try {
            Path filePath = Paths.get(file.getCanonicalPath());
            // Files.createFile is atomic and never overwrites. It fails when the file already
            // exists or when the parent directory is missing.
            Path path = Files.createFile(filePath);
            return path.toFile();
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during creating file caused by:", e);
        }
    }

    /**
     * Method what creates new file
     *
     * @param pathToFile path to file to create
     *
     * @return created file
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static File createNewFile(String pathToFile) throws MisaRiaFileUtilException {
        File file = getFileFromPath(pathToFile);
        return createNewFile(file);
    }

    /**
     * Method what delete a file or empty directory
     *
     * @param path path to file or directory
     *
     * @return true or false if operation was ok
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean deleteFileOrEmptyDirectory(File path) throws MisaRiaFileUtilException {
        try {
            // deleteIfExists returns false for a missing path. It throws
            // DirectoryNotEmptyException for a non-empty directory, and that exception is wrapped.
            return Files.deleteIfExists(Paths.get(path.getCanonicalPath()));
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during deleting file or empty directory:" + path + " caused by:", e);
        }
    }

    /**
     * Method what delete a file or empty directory
     *
     * @param path path to file or directory in string representation
     *
     * @return true or false if operation was ok
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static boolean deleteFileOrEmptyDirectory(String path) throws MisaRiaFileUtilException {
        File file = getFileFromPath(path);
        return deleteFileOrEmptyDirectory(file);
    }

    /**
     * Method write bytes to file by nio; they become the file's whole content (a missing file is
     * created, a longer one truncated)
     *
     * @param content bytes array
     * @param outputFile file to write
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static void writeBytesToFileByNIO(byte[] content, File outputFile) throws MisaRiaFileUtilException {
        try {
            Path outputPath = Paths.get(outputFile.getCanonicalPath());
            Files.write(outputPath,content,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during writing bytes to file caused by:",e);
        }
    }

    /**
     * Method read bytes from file
     *
     * @param inputFile file to read
     * @return bytes from file
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static byte[] readAllBytesFromFileByNIO(File inputFile) throws MisaRiaFileUtilException {
        try {
            Path inputPath = Paths.get(inputFile.getCanonicalPath());
            return Files.readAllBytes(inputPath);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during reading bytes from file caused by:",e);
        }
    }

    /**
     * Method write string to file using nio
     *
     * @param content string to file
     * @param file file to write
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static void writeStringToFileByNIO(String content,File file) throws MisaRiaFileUtilException{
        /*
        as content to file use bytes
         */
        byte[] contentAsBytes = new byte[0];
        try {
            // Every Java platform must support UTF-8, so this catch only satisfies the checked
            // exception.
            contentAsBytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MisaRiaFileUtilException("an error occurred during writing string to file:" + file.getName() + " caused by:" , e);
        }
        /*
        write file
         */
        writeBytesToFileByNIO(contentAsBytes,file);
    }

    /**
     * Method read string content from file using nio
     *
     * @param file file to read
     *
     * @return string with content
     *
     * @throws MisaRiaFileUtilException throws when possible
     */
    public static String readStringContentFromFileByNIO(File file) throws MisaRiaFileUtilException{
        /*
        read content
         */
        byte[] stringAsByte = readAllBytesFromFileByNIO(file);
        /*
        get as string
         */
        return new String(stringAsByte, StandardCharsets.UTF_8);
    }


    /**
     * Method write bytes to file
     *
     * @param content bytes array
     * @param outputFile file to write
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static void writeBytesToFile(byte[] content, File outputFile) throws MisaRiaFileUtilException {
        FileOutputStream fileOutputStream = null;
        try {
            // FileOutputStream truncates an existing file and creates a missing one. The parent
            // directory must exist.
            fileOutputStream = new FileOutputStream(outputFile);
            fileOutputStream.write(content);
            fileOutputStream.flush();
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during writing bytes to file caused by:",e);
        }finally {
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    throw new MisaRiaFileUtilException("an unexpected error occurred during writing bytes to file caused by:",e);
                }
            }
        }
    }

    /**
     * Method read bytes from file
     *
     * @param inputFile file to read
     * @return bytes from file
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static byte[] readAllBytesFromFile(File inputFile) throws MisaRiaFileUtilException {
        FileInputStream fileInputStream = null;
        try {
            // The stream is opened before the length is taken, so a missing file fails with
            // FileNotFoundException instead of being read as length 0.
            fileInputStream = new FileInputStream(inputFile);
            /*
            check file size
             */
            long fileLength = inputFile.length();
            // This check keeps the int cast below from overflowing. A 3 GiB file has length
            // 3221225472, which cast to int is -1073741824, and ByteArrayOutputStream throws on a
            // negative size. The length is only an initial capacity: the loop reads until -1, so a
            // file that grows meanwhile is still read whole.
            if(fileLength >= Integer.MAX_VALUE){
                throw new MisaRiaFileUtilException("file:" + inputFile.getName() + " is too big for read it");
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) fileLength);
            int read = 0;
            byte[] buffer = new byte[4096];
            while ((read = fileInputStream.read(buffer)) != -1){
                byteArrayOutputStream.write(buffer,0,read);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during reading bytes from file caused by:",e);
        } finally{
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    throw new MisaRiaFileUtilException("an unexpected error occurred during reading bytes from file caused by:",e);
                }
            }
        }
    }

    /**
     * Method write string to file
     *
     * @param content string to file
     * @param file file to write
     *
     * @throws MisaRiaFileUtilException thrown if possible
     */
    public static void writeStringToFile(String content,File file) throws MisaRiaFileUtilException{
        /*
        as content to file use bytes
         */
        byte[] contentAsBytes = new byte[0];
        try {
            // Every Java platform must support UTF-8, so this catch only satisfies the checked
            // exception.
            contentAsBytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MisaRiaFileUtilException("an error occurred during writing string to file:" + file.getName() + " caused by:" , e);
        }
        /*
        write file
         */
        writeBytesToFile(contentAsBytes,file);
    }

    /**
     * Method read string content from file
     *
     * @param file file to read
     *
     * @return string with content
     *
     * @throws MisaRiaFileUtilException throws when possible
     */
    public static String readStringContentFromFile(File file) throws MisaRiaFileUtilException{
        /*
        read content
         */
        byte[] stringAsByte = readAllBytesFromFile(file);
        /*
        get as string
         */
        return new String(stringAsByte, StandardCharsets.UTF_8);
    }

    /**
     * Method what provide structure to dealing with operations on files
     *
     * @param file file to open and lock
     *
     * @return structure with opened random access file, channel and lock
     */
    public static MisaRiaLockChannel getLockFileStructure(File file) throws MisaRiaFileUtilException {

        // The returned structure owns the open file, its channel and its lock, and the caller must
        // hand it to closeMisaRiaLockChannel to release them. Mode "rw" creates the file when it is
        // missing, so its parent directory must already exist. Write mode is also needed for an
        // exclusive lock, which requires a channel open for writing.
        MisaRiaLockChannel misaRiaLockChannel = new MisaRiaLockChannel();
        /*
        get information about using variables
         */
        String canonicalPath = null;
        RandomAccessFile randomAccessFile = null;
        FileChannel channel = null;
        FileLock lock = null;
        try {
            canonicalPath = file.getCanonicalPath();
            randomAccessFile = new RandomAccessFile(file, "rw");
            channel = randomAccessFile.getChannel();

            // tryLock does not wait for the lock. It returns null when another program already
            // holds an overlapping lock, which is refused below, and it throws
            // OverlappingFileLockException when this JVM holds one; both are wrapped below. The
            // range 0 to Long.MAX_VALUE with shared set to false takes an exclusive lock over the
            // whole file, including bytes written later past the current end.
            lock = channel.tryLock(0L, Long.MAX_VALUE, false);
            if (lock == null) {
                throw new MisaRiaFileUtilException("file:" + canonicalPath + " is locked by another program");
            }

            misaRiaLockChannel.setRandomAccessFile(randomAccessFile);
            misaRiaLockChannel.setFileLock(lock);
            misaRiaLockChannel.setFileChannel(channel);
            misaRiaLockChannel.setCanonicalPath(canonicalPath);

            return misaRiaLockChannel;
        } catch (Exception e) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException closeException) {
                    e.addSuppressed(closeException);
                }
            }
            throw new MisaRiaFileUtilException("an error occurred during writing data to file:" + canonicalPath + " caused by:", e);
        }
    }

    /**
     * Method what provide structure to dealing with operations on files
     *
     * @param pathToFile path to file to open and lock
     *
     * @return structure with opened random access file, channel and lock
     */
    public static MisaRiaLockChannel getLockFileStructure(String pathToFile) throws MisaRiaFileUtilException {
        File f = getFileFromPath(pathToFile);
        return getLockFileStructure(f);
    }

    /**
     * Method that close all opened resources by MisaRiaLockChannel
     *
     * @param misaRiaLockChannel structure that contains resources that can be closed
     *
     * @throws MisaRiaFileUtilException thrown if any problem will occurred
     */
    public static void closeMisaRiaLockChannel(MisaRiaLockChannel misaRiaLockChannel) throws MisaRiaFileUtilException{
        // Only a null structure is rejected. Null members inside it are skipped one by one.
        if(misaRiaLockChannel == null){
            throw new MisaRiaFileUtilException("given MisaRiaLockChannel is null");
        }
        // A failure to release the lock is kept rather than thrown, so the channel and the file
        // still get closed. If a later close fails, that exception is thrown with the release
        // failure attached as suppressed. Otherwise the release failure is thrown at the very end.
        boolean wasLockReleaseError = false;
        Throwable lockReleaseThrowable = null;
        FileLock lock = misaRiaLockChannel.getFileLock();
        FileChannel channel = misaRiaLockChannel.getFileChannel();
        RandomAccessFile randomAccessFile = misaRiaLockChannel.getRandomAccessFile();
        String canonicalPath = misaRiaLockChannel.getCanonicalPath();
        /*
        first release lock
         */
        if (lock != null && lock.isValid()) {
            // The lock is released before the channel is closed, because releasing through a
            // closed channel throws ClosedChannelException. The isValid check skips a lock that
            // has already been released.
            try {
                lock.release();
            } catch (IOException e) {
                wasLockReleaseError = true;
                lockReleaseThrowable  = e;
            }

        }
        /*
        close channel
         */
        boolean isRandomAccessFileWasClosed = false;
        if(channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                if(!wasLockReleaseError) {
                    throw new MisaRiaFileUtilException("an error occurred during closing channel to file:" + canonicalPath + " caused by:", e);
                } else {
                    MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing channel to file:" + canonicalPath + " caused by:", e);
                    th.addSuppressed(lockReleaseThrowable);
                    throw th;
                }
            }finally {
                /*
                close random access
                 */
                if(randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                        isRandomAccessFileWasClosed = true;
                    } catch (IOException e) {
                        if (!wasLockReleaseError) {
                            throw new MisaRiaFileUtilException("an error occurred during closing random access to file:" + canonicalPath + " caused by:", e);
                        } else {
                            MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing random access to file:" + canonicalPath + " caused by:", e);
                            th.addSuppressed(lockReleaseThrowable);
                            throw th;
                        }
                    }
                }
            }
        }

        /*
        close random access file if it was not closed in channel block
         */
        if(randomAccessFile != null && !isRandomAccessFileWasClosed) {
            // This block only runs when the channel is null. When a channel is present, the file
            // is closed in the finally above, which either sets the flag or throws.
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                if(!wasLockReleaseError) {
                    throw new MisaRiaFileUtilException("an error occurred during closing random access to file:" + canonicalPath + " caused by:", e);
                }else{
                    MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing random access to file:" + canonicalPath + " caused by:", e);
                    th.addSuppressed(lockReleaseThrowable);
                    throw th;
                }
            }
        }

        if(wasLockReleaseError){
            throw new MisaRiaFileUtilException("an error occurred during closing lock access to file:" + canonicalPath + " caused by:", lockReleaseThrowable);
        }


    }




    /**
     * Method that writes string to file in safe way. It ensures that during reading/writing file there will not happened something bad
     *
     * @param content content
     *
     * @throws MisaRiaFileUtilException thrown if occurs some problem
     */
    public static void writeStringToOpenFileChannel(String content, MisaRiaLockChannel misaRiaLockChannel) throws MisaRiaFileUtilException {

        // The write starts at the channel's current position. Right after getLockFileStructure
        // that is 0; after a read it is the end of what was read.
        FileChannel channel = misaRiaLockChannel.getFileChannel();

        try {
            // The bytes use the platform default charset. For 5 bytes, put leaves position at 5;
            // flip sets limit to 5 and position to 0, so write sends exactly those 5 bytes.
            byte[] strBytes = content.getBytes();
            /*
            buffer sized exactly to the content
             */
            ByteBuffer buffer = ByteBuffer.allocate(strBytes.length);
            /*
            put data to buffer
             */
            buffer.put(strBytes);
            /*
            swtch buffer from input to read
             */
            buffer.flip();
            /*
            write data to channel
             */
            channel.write(buffer);

        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred during writing string to file channel"+channel+" caused by:", e);
        }
    }

    /**
     * Method that read string from open file channel
     *
     * @param misaRiaLockChannel data structure that informs where from read string
     *
     * @return String read from channel
     *
     * @throws MisaRiaFileUtilException error from IO or channel exception. throw if occurs
     */
    public static String readStringContentFromOpenFileChannel(MisaRiaLockChannel misaRiaLockChannel) throws MisaRiaFileUtilException {
        // Reading starts at the channel's current position, which the channel shares with its
        // RandomAccessFile. After a write, call resetRandomAccessFile first to read from the
        // start. The loop stops when read returns -1 at end of file, and also when it returns 0.
        FileChannel channel = misaRiaLockChannel.getFileChannel();
        try {
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            ByteArrayOutputStream readBytes = new ByteArrayOutputStream();
            while (channel.read(buffer) > 0){
                // flip makes the bytes just read readable. After 300 bytes are read, position is
                // 300; flip sets limit to 300 and position to 0. clear then frees all 1024 bytes
                // for the next read.
                buffer.flip();
                for (int i = 0; i < buffer.limit(); i++) {
                    readBytes.write(buffer.get());
                }
                buffer.clear();
            }

            return new String(readBytes.toByteArray());
        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred during reading string from file channel"+channel+" caused by:", e);
        }
    }

    /**
     * Method that reset current position in random access file
     *
     * @param misaRiaLockChannel structure to get random access file
     *
     * @throws MisaRiaFileUtilException can be thrown if any error will occurred
     */
    public static void resetRandomAccessFile(MisaRiaLockChannel misaRiaLockChannel) throws MisaRiaFileUtilException {

        // Both the structure and its file are checked here, so a null shows up as this exception
        // rather than a NullPointerException.
        if(misaRiaLockChannel == null){
            throw new MisaRiaFileUtilException("given MisaRiaLockChannel is null");
        }

        RandomAccessFile randomAccessFile = misaRiaLockChannel.getRandomAccessFile();

        if(randomAccessFile == null){
            throw new MisaRiaFileUtilException("given RandomAccessFile is null");
        }

        try {
            // Seeking the file also moves its channel's position, so the next channel read or
            // write starts at byte 0.
            randomAccessFile.seek(0);
        } catch (IOException e) {
            throw new MisaRiaFileUtilException("an unexpected error occurred during seeking position in random access file caused by:",e);
        }
    }

    /**
     * Method that writes string to file in safe way. It ensures that during reading/writing file there will not happened something bad
     *
     * @param content content
     * @param file file to write
     *
     * @throws MisaRiaFileUtilException thrown if occurs some problem
     */
    public static void writeStringToFileWithLocking(String content, File file) throws MisaRiaFileUtilException {
        /*
        get information about using variables
         */
        String fileName = null;
        // This method opens, locks, writes and closes in one call. The file is freshly opened, so
        // the write starts at byte 0. Cleanup in the finally block follows the same order and
        // error rules as closeMisaRiaLockChannel: lock first, then channel, then file.
        RandomAccessFile randomAccessFile = null;
        FileChannel channel = null;
        FileLock lock = null;
        try {
            fileName = file.getCanonicalPath();
            randomAccessFile = new RandomAccessFile(file, "rw");
            channel = randomAccessFile.getChannel();

            // tryLock does not wait for a lock held by another program. In this JVM, an
            // overlapping lock makes it throw, and that exception is wrapped below.
            lock = channel.tryLock(0L, Long.MAX_VALUE, false);
            if (lock == null) {
                throw new MisaRiaFileUtilException("file:" + fileName + " is locked by another program");
            }
            byte[] strBytes = content.getBytes();
            /*
            buffer sized exactly to the content
             */
            ByteBuffer buffer = ByteBuffer.allocate(strBytes.length);
            /*
            put data to buffer
             */
            buffer.put(strBytes);
            /*
            swtch buffer from input to read
             */
            buffer.flip();
            /*
            write data to channel
             */
            channel.write(buffer);
            channel.truncate(strBytes.length);

        } catch (Exception e) {
            throw new MisaRiaFileUtilException("an error occurred during writing data to file:" + fileName + " caused by:", e);
        } finally {
            // A release failure is deferred, so the channel and file are still closed. It is
            // attached as suppressed to a later close failure, or thrown last on its own.
            boolean wasLockReleaseError = false;
            Throwable lockReleaseThrowable = null;
            /*
            first release lock
             */
            if (lock != null && lock.isValid()) {
                try {
                    lock.release();
                } catch (IOException e) {
                    wasLockReleaseError = true;
                    lockReleaseThrowable  = e;
                }

            }
            /*
            close channel
             */
            boolean isRandomAccessFileWasClosed = false;
            if(channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    if(!wasLockReleaseError) {
                        throw new MisaRiaFileUtilException("an error occurred during closing channel to file:" + fileName + " caused by:", e);
                    } else {
                        MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing channel to file:" + fileName + " caused by:", e);
                        th.addSuppressed(lockReleaseThrowable);
                        throw th;
                    }
                }finally {
                    /*
                    close random access
                     */
                    if(randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                            isRandomAccessFileWasClosed = true;
                        } catch (IOException e) {
                            if (!wasLockReleaseError) {
                                throw new MisaRiaFileUtilException("an error occurred during closing random access to file:" + fileName + " caused by:", e);
                            } else {
                                MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing random access to file:" + fileName + " caused by:", e);
                                th.addSuppressed(lockReleaseThrowable);
                                throw th;
                            }
                        }
                    }
                }
            }

            /*
            close random access file if it was not closed in channel block
             */
            if(randomAccessFile != null && !isRandomAccessFileWasClosed) {
                // This block only runs when the channel is null. Otherwise the file was already
                // closed in the finally above.
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    if(!wasLockReleaseError) {
                        throw new MisaRiaFileUtilException("an error occurred during closing random access to file:" + fileName + " caused by:", e);
                    }else{
                        MisaRiaFileUtilException th = new MisaRiaFileUtilException("an error occurred during closing random access to file:" + fileName + " caused by:", e);
                        th.addSuppressed(lockReleaseThrowable);
                        throw th;
                    }
                }
            }

            if(wasLockReleaseError){
                throw new MisaRiaFileUtilException("an error occurred during closing lock access to file:" + fileName + " caused by:", lockReleaseThrowable);
            }
        }
    }

    /**
     * Method that convert yml file to map
     *
     * @param file yml file
     *
     * @return map with yml file as data
     *
     * @throws MisaRiaFileUtilException thown when all error will occurred
     */
    public static Map getMapFromYmlFile(File file) throws MisaRiaFileUtilException{
        FileReader fileReader = null;
        try {
            Yaml yaml = new Yaml();
            fileReader = new FileReader(file);
            // SnakeYAML returns null for an empty document, so an empty file gives null here. A
            // top-level list or scalar fails the cast and is reported as an unexpected error.
            // FileReader decodes with the platform default charset.
            Map map = (Map) yaml.load(fileReader);
            return map;
        } catch (FileNotFoundException fnfe){
            throw new MisaRiaFileUtilException("an error occurred during getting map from yml file caused by:",fnfe);
        } catch (Exception e){
            throw new MisaRiaFileUtilException("an unexpected error occurred during getting map from yml file caused by:",e);
        } finally{
            if(fileReader != null){
                try {
                    fileReader.close();
                } catch (IOException e) {
                    throw new MisaRiaFileUtilException("an unexpected error occurred during closing file:" + file + " caused by:",e);
                }
            }
        }
    }
}
