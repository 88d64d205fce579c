/*
 * Five plain values read together to set up a size-rotated file log; nothing checks them, so empty
 * names or zero sizes and counts pass through unchanged.
 */
package com.misaria.common.configuration.main.initializinglogger;

/**
 * INITIALIZING_LOGGER section of main.yml: where and how the main server logs its start
 * (files &lt;fileName&gt;_%g.&lt;fileExtension&gt; in directoryPath, rotated by size).
 */
public class MisaRiaMainServerInitializingLoggerConfiguration {

    private String directoryPath;
    private String fileName;
    private String fileExtension;
    /**
     * Megabytes as an int; if multiplied by 1024 * 1024 in int arithmetic, 10 gives 10485760, and
     * any value from 2048 up overflows.
     */
    private int fileSizeInMB;
    /**
     * Primitive, so it reads 0 when the section omits it; nothing here requires at least one file.
     */
    private int maxFiles;

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public int getFileSizeInMB() {
        return fileSizeInMB;
    }

    public void setFileSizeInMB(int fileSizeInMB) {
        this.fileSizeInMB = fileSizeInMB;
    }

    public int getMaxFiles() {
        return maxFiles;
    }

    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }
}
