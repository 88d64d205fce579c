/*
 * Carries one queued request: its identifying names, the raw input bytes, the time it was queued
 * and a probe count. The constructor sets every field. Only the input time and the probe counter
 * change afterwards, through setInputTimeOnNow and incrementCounter, so a holder can re-stamp a
 * task and count attempts while the rest stays fixed.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task;

public class MisaRiaAsynchronousTask {
    private String taskId;
    /**
     * The constructor keeps the array it receives and the getter returns that same instance, so a
     * change made by any holder is seen by all.
     */
    private byte[] inputObject;
    private long inputTimeInMillis;
    /**
     * Starts at the constructor value and changes only by one per incrementCounter call; as an int
     * it wraps to a negative value past Integer.MAX_VALUE.
     */
    private int probeCounter;

    private String applicationName;
    private String serviceName;
    private String busName;
    private String sessionId;
    private String requestId;
    private String methodName;

    /**
     * The parameters are not in field order: methodName comes between serviceName and busName.
     * Since all seven names are Strings, swapped arguments still compile.
     */
    public MisaRiaAsynchronousTask(String taskId,
                                  String applicationName, String serviceName, String methodName, String busName, String sessionId, String requestId,
                                  byte[] inputObject, long inputTimeInMillis, int probeCounter) {
        this.taskId = taskId;
        this.applicationName = applicationName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.busName = busName;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.inputObject = inputObject;
        this.inputTimeInMillis = inputTimeInMillis;
        this.probeCounter = probeCounter;
    }

    public byte[] getInputObject() {
        return inputObject;
    }

    public long getInputTimeInMillis() {
        return inputTimeInMillis;
    }

    public void setInputTimeOnNow() {
        this.inputTimeInMillis = System.currentTimeMillis();
    }

    public int getProbeCounter() {
        return probeCounter;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getBusName() {
        return busName;
    }

    public String getId() {
        return taskId;
    }

    public void incrementCounter() {
        probeCounter++;
    }

    @Override
    public String toString() {
        // Includes every field except the input bytes, so logging a task never prints its payload.
        return "MisaRiaAsynchronousTask{" +
                "id='" + taskId + '\'' +
                ", inputTimeInMillis=" + inputTimeInMillis +
                ", probeCounter=" + probeCounter +
                ", applicationName='" + applicationName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", busName='" + busName + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", methodName='" + methodName + '\'' +
                '}';
    }
}
