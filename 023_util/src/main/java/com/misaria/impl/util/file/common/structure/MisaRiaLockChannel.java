package com.misaria.impl.util.file.common.structure;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Class responds for store all data regarding locked channel.
 *
 */
public class MisaRiaLockChannel {

    /*------------ LOCK CHANNEL FEATURES ------------------------------*/

    /**
     * instance of {@link FileLock}.
     */
    private FileLock fileLock;

    /**
     * instance of {@link RandomAccessFile}.
     */
    private RandomAccessFile randomAccessFile;

    /**
     * instance of {@link FileChannel}.
     */
    private FileChannel fileChannel;

    /**
     * canonical path as locking coordinate.
     */
    private String canonicalPath;

    /**
     * @return instance of {@link FileLock}
     */
    public FileLock getFileLock() {
        // This returns null until the setter has been called. The holder never opens, releases or
        // closes any of its resources.
        return fileLock;
    }

    /**
     * @param fileLock instance of {@link FileLock} to set
     */
    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    /**
     * @return instance of {@link RandomAccessFile}
     */
    public RandomAccessFile getRandomAccessFile() {
        return randomAccessFile;
    }

    /**
     * @param randomAccessFile instance of {@link RandomAccessFile} to set
     */
    public void setRandomAccessFile(RandomAccessFile randomAccessFile) {
        this.randomAccessFile = randomAccessFile;
    }

    /**
     * @return instance of {@link FileChannel}
     */
    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /**
     * @param fileChannel instance of {@link FileChannel} to set
     */
    public void setFileChannel(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
    }

    /**
     * @return canonical path as lock channel coordinate
     */
    public String getCanonicalPath() {
        return canonicalPath;
    }

    /**
     * @param canonicalPath canonical path to set
     */
    public void setCanonicalPath(String canonicalPath) {
        // The canonical path is the lock's coordinate, so two different spellings of the same file
        // map to one key.
        this.canonicalPath = canonicalPath;
    }

}
