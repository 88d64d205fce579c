/*
 * Holds sixteen settings, four String, five Integer and seven Long, as a mutable bean whose
 * setters store values unchanged and whose getters return them unchanged. There are no defaults or
 * checks, so each field is null until its setter runs. toString renders every field in declaration
 * order, so one logged instance shows the whole configuration at once.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.configuration;

public class MisaRiaQueueConfiguration {

    /**
     * Stored unchanged; the class does not check it for null, for blank text or for uniqueness
     * across instances.
     */
    private String queueName;
    private Integer innerQueuesAmount;
    private Integer waitTimeBetweenCheckingTaskReadyToStartInMillis;
    /**
     * Only the class name as text; nothing here loads or instantiates it, so a misspelt name is
     * not caught when it is set.
     */
    private String storageClassName;
    
    /**
     * No lower bound is enforced, so a zero or negative count passes straight through to the code
     * that reads it.
     */
    private Integer threadAmount;
    private String returnServiceName;
    /**
     * Counts and durations mix Integer and Long types; the getters keep the boxed type, so a
     * caller unboxing an unset field hits a NullPointerException.
     */
    private Long maxSendProbeAmount;

    private Long maxAcceptExceptionAmount;
    /**
     * Kept as a plain String; this class never compares it with anything, so how it is matched is
     * decided by the code that reads it.
     */
    private String exceptionStringToRepeat;
    
    private Integer garbageThreadAmount;
    /**
     * Declared among the garbage settings, but its accessors sit at the end of the class, after
     * the delay-send pair.
     */
    private Long garbageStartDelayInMillis;
    /**
     * The three howLong limits are Long while the two wait-between-checks values are Integer;
     * changing a type means changing its getter, its setter and any caller that unboxes it.
     */
    private Long howLongTaskStatusWillBeInATransientStateInMillis;
    private Long howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis;
    private Long howLongTaskInputShouldBeOnQueueWithoutResultItInMillis;
    private Integer waitTimeBetweenCheckingTaskByGarbageManagerInMillis;
    /**
     * Long, so values above Integer.MAX_VALUE (2147483647) fit here, unlike in the Integer wait
     * times above.
     */
    private Long delaySendProcessTaskToExecuteInMillis;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getInnerQueuesAmount() {
        return innerQueuesAmount;
    }

    public void setInnerQueuesAmount(Integer innerQueuesAmount) {
        this.innerQueuesAmount = innerQueuesAmount;
    }

    public Integer getWaitTimeBetweenCheckingTaskReadyToStartInMillis() {
        return waitTimeBetweenCheckingTaskReadyToStartInMillis;
    }

    public void setWaitTimeBetweenCheckingTaskReadyToStartInMillis(Integer waitTimeBetweenCheckingTaskReadyToStartInMillis) {
        this.waitTimeBetweenCheckingTaskReadyToStartInMillis = waitTimeBetweenCheckingTaskReadyToStartInMillis;
    }

    public String getStorageClassName() {
        return storageClassName;
    }

    public void setStorageClassName(String storageClassName) {
        this.storageClassName = storageClassName;
    }

    public Integer getThreadAmount() {
        return threadAmount;
    }

    public void setThreadAmount(Integer threadAmount) {
        this.threadAmount = threadAmount;
    }

    public String getReturnServiceName() {
        return returnServiceName;
    }

    public void setReturnServiceName(String returnServiceName) {
        this.returnServiceName = returnServiceName;
    }

    public Long getMaxSendProbeAmount() {
        return maxSendProbeAmount;
    }

    public void setMaxSendProbeAmount(Long maxSendProbeAmount) {
        this.maxSendProbeAmount = maxSendProbeAmount;
    }

    public Long getMaxAcceptExceptionAmount() {
        return maxAcceptExceptionAmount;
    }

    public void setMaxAcceptExceptionAmount(Long maxAcceptExceptionAmount) {
        this.maxAcceptExceptionAmount = maxAcceptExceptionAmount;
    }

    public String getExceptionStringToRepeat() {
        return exceptionStringToRepeat;
    }

    public void setExceptionStringToRepeat(String exceptionStringToRepeat) {
        this.exceptionStringToRepeat = exceptionStringToRepeat;
    }

    public Integer getGarbageThreadAmount() {
        return garbageThreadAmount;
    }

    public void setGarbageThreadAmount(Integer garbageThreadAmount) {
        this.garbageThreadAmount = garbageThreadAmount;
    }

    public Long getHowLongTaskStatusWillBeInATransientStateInMillis() {
        return howLongTaskStatusWillBeInATransientStateInMillis;
    }

    public void setHowLongTaskStatusWillBeInATransientStateInMillis(Long howLongTaskStatusWillBeInATransientStateInMillis) {
        this.howLongTaskStatusWillBeInATransientStateInMillis = howLongTaskStatusWillBeInATransientStateInMillis;
    }

    public Long getHowLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis() {
        return howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis;
    }

    public void setHowLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis(Long howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis) {
        this.howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis = howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis;
    }

    public Long getHowLongTaskInputShouldBeOnQueueWithoutResultItInMillis() {
        return howLongTaskInputShouldBeOnQueueWithoutResultItInMillis;
    }

    public void setHowLongTaskInputShouldBeOnQueueWithoutResultItInMillis(Long howLongTaskInputShouldBeOnQueueWithoutResultItInMillis) {
        this.howLongTaskInputShouldBeOnQueueWithoutResultItInMillis = howLongTaskInputShouldBeOnQueueWithoutResultItInMillis;
    }

    public Integer getWaitTimeBetweenCheckingTaskByGarbageManagerInMillis() {
        return waitTimeBetweenCheckingTaskByGarbageManagerInMillis;
    }

    public void setWaitTimeBetweenCheckingTaskByGarbageManagerInMillis(Integer waitTimeBetweenCheckingTaskByGarbageManagerInMillis) {
        this.waitTimeBetweenCheckingTaskByGarbageManagerInMillis = waitTimeBetweenCheckingTaskByGarbageManagerInMillis;
    }

    public Long getDelaySendProcessTaskToExecuteInMillis() {
        return delaySendProcessTaskToExecuteInMillis;
    }

    public void setDelaySendProcessTaskToExecuteInMillis(Long delaySendProcessTaskToExecuteInMillis) {
        this.delaySendProcessTaskToExecuteInMillis = delaySendProcessTaskToExecuteInMillis;
    }

    /**
     * Getter and setter for garbageStartDelayInMillis, placed here rather than beside the other
     * garbage fields; toString still prints this value right after garbageThreadAmount.
     */
    public Long getGarbageStartDelayInMillis() {
        return garbageStartDelayInMillis;
    }

    public void setGarbageStartDelayInMillis(Long garbageStartDelayInMillis) {
        this.garbageStartDelayInMillis = garbageStartDelayInMillis;
    }

    /**
     * Builds a single line in declaration order and wraps the four String fields in single quotes;
     * null fields print as null, so a fresh instance gives queueName='null' and
     * innerQueuesAmount=null.
     */
    @Override
    public String toString() {
        // Uses + concatenation, so a null field never throws here; a numeric value such as 5000L
        // prints as 5000 with no unit attached.
        return "MisaRiaQueueConfiguration{" +
                "queueName='" + queueName + '\'' +
                ", innerQueuesAmount=" + innerQueuesAmount +
                ", waitTimeBetweenCheckingTaskReadyToStartInMillis=" + waitTimeBetweenCheckingTaskReadyToStartInMillis +
                ", storageClassName='" + storageClassName + '\'' +
                ", threadAmount=" + threadAmount +
                ", returnServiceName='" + returnServiceName + '\'' +
                ", maxSendProbeAmount=" + maxSendProbeAmount +
                ", maxAcceptExceptionAmount=" + maxAcceptExceptionAmount +
                ", exceptionStringToRepeat='" + exceptionStringToRepeat + '\'' +
                ", garbageThreadAmount=" + garbageThreadAmount +
                ", garbageStartDelayInMillis=" + garbageStartDelayInMillis +
                ", howLongTaskStatusWillBeInATransientStateInMillis=" + howLongTaskStatusWillBeInATransientStateInMillis +
                ", howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis=" + howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis +
                ", howLongTaskInputShouldBeOnQueueWithoutResultItInMillis=" + howLongTaskInputShouldBeOnQueueWithoutResultItInMillis +
                ", waitTimeBetweenCheckingTaskByGarbageManagerInMillis=" + waitTimeBetweenCheckingTaskByGarbageManagerInMillis +
                ", delaySendProcessTaskToExecuteInMillis=" + delaySendProcessTaskToExecuteInMillis +
                '}';
    }
}
