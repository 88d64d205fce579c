/*
 * Groups the memory errors keeper's on/off flag, its check interval and four directory strings.
 * The paths are kept as raw strings without normalizing or checking that they exist, and each one
 * is null until set, so whoever reads a path must handle a missing directory.
 */
package com.misaria.common.configuration.main.processmanager.jvmmemoryerrorskeeper;

/**
 * PROCESS_MANAGER.JVM_MEMORY_ERRORS_KEEPER section of main.yml: whether and how often the keeper
 * looks for microservice memory errors, and its folders (errors, archive, heap dumps, restart
 * logs).
 */
public class MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration {

    private boolean checkMemoryErrors;
    /**
     * Milliseconds; primitive, so it reads 0 when omitted, and nothing here enforces a positive
     * value.
     */
    private int howOftenCheckingProcessInMillis;
    /**
     * path, archivePath, heapDumpPath and restartLogPath are independent; nothing ties one to
     * another or checks that they differ.
     */
    private String path;
    private String archivePath;
    private String heapDumpPath;
    private String restartLogPath;

    public boolean isCheckMemoryErrors() {
        return checkMemoryErrors;
    }

    public void setCheckMemoryErrors(boolean checkMemoryErrors) {
        this.checkMemoryErrors = checkMemoryErrors;
    }

    public int getHowOftenCheckingProcessInMillis() {
        return howOftenCheckingProcessInMillis;
    }

    public void setHowOftenCheckingProcessInMillis(int howOftenCheckingProcessInMillis) {
        this.howOftenCheckingProcessInMillis = howOftenCheckingProcessInMillis;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getHeapDumpPath() {
        return heapDumpPath;
    }

    public void setHeapDumpPath(String heapDumpPath) {
        this.heapDumpPath = heapDumpPath;
    }

    public String getRestartLogPath() {
        return restartLogPath;
    }

    public void setRestartLogPath(String restartLogPath) {
        this.restartLogPath = restartLogPath;
    }
}
