/*
 * Mutable bean for the fields of an outgoing multi-field message, plus a Builder for the fields a
 * request usually carries. No setter validates its argument. The byte array is stored as given and
 * not copied.
 */
package com.misaria.impl.util.communication.input;

/**
 * The fields of one multi-field protocol message to send. A null field is sent as absent; the
 * control tag defaults to 0.
 */
public class MisaRiaCommunicationProtocolInput {

    private byte controlTag;
    /**
     * Boxed so that "no token" stays distinct from a token of 0.
     */
    private Long transmissionToken;
    private String microserviceName;
    private String serverName;
    private String requestId;
    private String sessionId;
    private String additional1;
    private String additional2;
    /**
     * Holds the caller's array itself, so changing that array after setInput changes this
     * message's payload.
     */
    private byte[] input;

    public MisaRiaCommunicationProtocolInput() {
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

    public byte[] getInput() {
        return input;
    }

    public void setInput(byte[] input) {
        this.input = input;
    }

    /**
     * Fluent builder for the fields a request usually carries.
     */
    public static class Builder {

        /**
         * The Builder covers only these five fields. The control tag, transmission token and
         * additional fields keep their defaults and need the setters after building.
         */
        private String microserviceName;
        private String serverName;
        private String requestId;
        private String sessionId;
        private byte[] input;

        /**
         * All five fields start null, so any field never set reaches the built message as null.
         */
        public Builder() {
        }

        public Builder microserviceName(String microserviceName) {
            this.microserviceName = microserviceName;
            return this;
        }

        public Builder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder input(byte[] input) {
            this.input = input;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several messages, and they all share the same input array.
         */
        public MisaRiaCommunicationProtocolInput createMisaRiaCommunicationProtocolInput() {
            MisaRiaCommunicationProtocolInput result = new MisaRiaCommunicationProtocolInput();
            result.setMicroserviceName(microserviceName);
            result.setServerName(serverName);
            result.setRequestId(requestId);
            result.setSessionId(sessionId);
            result.setInput(input);
            return result;
        }
    }
}
