/*
 * Three byte limits stored as plain ints; no relation between them is enforced.
 */
package com.misaria.common.configuration.main.properties;

/**
 * PROPERTIES section of main.yml: the size limits of the binary protocol and of a
 * microservice's start output.
 */
public class MisaRiaMainServerPropertiesConfiguration {

    /**
     * Values are in bytes and bounded by int, so the largest is 2147483647, just under 2 GiB;
     * unset fields read 0.
     */
    private int maxRequestSizeInBytes;
    private int maxResponseSizeInBytesDuringMicroserviceStart;
    /**
     * Nothing checks this buffer size against maxRequestSizeInBytes, so 8192 and 1048576 are both
     * accepted, whichever field gets which.
     */
    private int binaryProtocolBufferSizeInBytes;

    public int getMaxRequestSizeInBytes() {
        return maxRequestSizeInBytes;
    }

    public void setMaxRequestSizeInBytes(int maxRequestSizeInBytes) {
        this.maxRequestSizeInBytes = maxRequestSizeInBytes;
    }

    public int getMaxResponseSizeInBytesDuringMicroserviceStart() {
        return maxResponseSizeInBytesDuringMicroserviceStart;
    }

    public void setMaxResponseSizeInBytesDuringMicroserviceStart(int maxResponseSizeInBytesDuringMicroserviceStart) {
        this.maxResponseSizeInBytesDuringMicroserviceStart = maxResponseSizeInBytesDuringMicroserviceStart;
    }

    public int getBinaryProtocolBufferSizeInBytes() {
        return binaryProtocolBufferSizeInBytes;
    }

    public void setBinaryProtocolBufferSizeInBytes(int binaryProtocolBufferSizeInBytes) {
        this.binaryProtocolBufferSizeInBytes = binaryProtocolBufferSizeInBytes;
    }
}
