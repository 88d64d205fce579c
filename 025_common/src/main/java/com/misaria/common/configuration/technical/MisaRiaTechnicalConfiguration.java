/*
 * Serializable bean for one technical process's settings. The type enum chooses the executor, the
 * directory is the base for the command lines in operationMap, and the wait time limits how long
 * output is read. Accessors store and return the given references as they are, and toString prints
 * every field for logs.
 */
package com.misaria.common.configuration.technical;

import com.misaria.common.configuration.technical.type.MisaRiaTechnicalType;

import java.io.Serializable;
import java.util.Map;

/**
 * Configuration of one technical process (technical/&lt;name&gt;/&lt;os&gt;/configuration.yml): its type,
 * its OS folder, its commands by name (command lines relative to that folder), its free
 * parameters and how long to read a command's output.
 */
public class MisaRiaTechnicalConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private MisaRiaTechnicalType type;
    private String directory;
    /**
     * Maps a command name to its command line. The map object is returned as is, so a caller that
     * changes it changes this configuration.
     */
    private Map<String, String> operationMap;
    /**
     * Raw Map with no type arguments, so the compiler checks neither its keys nor its values.
     */
    private Map parametersMap;
    /**
     * An int field, so it stays 0 when never set.
     */
    private int readStreamsWaitTimeInMillis;

    public MisaRiaTechnicalType getType() {
        return type;
    }

    public void setType(MisaRiaTechnicalType type) {
        this.type = type;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Map<String, String> getOperationMap() {
        return operationMap;
    }

    public void setOperationMap(Map<String, String> operationMap) {
        this.operationMap = operationMap;
    }

    public Map getParametersMap() {
        return parametersMap;
    }

    public void setParametersMap(Map parametersMap) {
        this.parametersMap = parametersMap;
    }

    public int getReadStreamsWaitTimeInMillis() {
        return readStreamsWaitTimeInMillis;
    }

    public void setReadStreamsWaitTimeInMillis(int readStreamsWaitTimeInMillis) {
        this.readStreamsWaitTimeInMillis = readStreamsWaitTimeInMillis;
    }

    @Override
    public String toString() {
        // Prints both maps through their own toString, so a large parameter map makes a long log
        // line.
        return "MisaRiaTechnicalConfiguration{" +
                "type=" + type +
                ", directory='" + directory + '\'' +
                ", operationMap=" + operationMap +
                ", parametersMap=" + parametersMap +
                ", readStreamsWaitTimeInMillis=" + readStreamsWaitTimeInMillis +
                '}';
    }
}
