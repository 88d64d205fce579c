/*
 * Mutable bean for the fields of a received multi-field message: the counterpart of the input
 * type, with output in place of input. No setter checks its value.
 */
package com.misaria.impl.util.communication.output;

/**
 * The fields of one received multi-field protocol message. An absent field is null.
 */
public class MisaRiaCommunicationProtocolOutput {

    /**
     * A primitive, so it reads 0 when never set and cannot mark absence the way the other fields
     * can.
     */
    private byte controlTag;
    /**
     * Boxed so an absent token stays null instead of reading as 0.
     */
    private Long transmissionToken;
    private String microserviceName;
    private String serverName;
    private String requestId;
    private String sessionId;
    private String additional1;
    private String additional2;
    /**
     * Holds whatever array is set, uncopied; getOutput returns that same array, so every caller
     * shares it.
     */
    private byte[] output;

    public MisaRiaCommunicationProtocolOutput() {
    }

    public byte getControlTag() {
        return controlTag;
    }

    public void setControlTag(byte controlTag) {
        this.controlTag = controlTag;
    }

    public Long getTransmissionToken() {
        return transmissionToken;
    }

    public void setTransmissionToken(Long transmissionToken) {
        this.transmissionToken = transmissionToken;
    }

    public String getMicroserviceName() {
        return microserviceName;
    }

    public void setMicroserviceName(String microserviceName) {
        this.microserviceName = microserviceName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAdditional1() {
        return additional1;
    }

    public void setAdditional1(String additional1) {
        this.additional1 = additional1;
    }

    public String getAdditional2() {
        return additional2;
    }

    public void setAdditional2(String additional2) {
        this.additional2 = additional2;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }
}
