/*
 * Two directory strings in a serializable holder, so they can travel inside
 * MisaRiaMicroserviceConfiguration when that object is serialized.
 */
package com.misaria.common.configuration.microservice.additional;

import java.io.Serializable;

/**
 * What the main server adds to a microservice's configuration: the microservice's own memory-error
 * directory (watched by the memory keeper) and the directory its error files are archived to.
 */
public class MisaRiaMicroserviceAdditionalConfigurationFromMainServer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both are null until set; nothing here checks that they differ or that either exists, so
     * callers must handle null.
     */
    private String memoryErrorsPath;
    private String memoryErrorsArchivePath;

    public String getMemoryErrorsPath() {
        return memoryErrorsPath;
    }

    public void setMemoryErrorsPath(String memoryErrorsPath) {
        this.memoryErrorsPath = memoryErrorsPath;
    }

    public String getMemoryErrorsArchivePath() {
        return memoryErrorsArchivePath;
    }

    public void setMemoryErrorsArchivePath(String memoryErrorsArchivePath) {
        this.memoryErrorsArchivePath = memoryErrorsArchivePath;
    }
}
