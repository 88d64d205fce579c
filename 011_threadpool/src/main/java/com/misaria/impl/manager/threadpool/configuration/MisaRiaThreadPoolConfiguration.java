/*
 * Holds one pool's thread count and the milliseconds stop waits for active tasks before forcing
 * shutdown. The manager stores one of these per pool name and reads the size in start and the wait
 * time in stop.
 */
package com.misaria.impl.manager.threadpool.configuration;

public class MisaRiaThreadPoolConfiguration {

    private Integer size;

    /**
     * A null value fails on unboxing in stop's timeout comparison; zero ends the wait at once.
     */
    private Long waitingTimeForTasksCompletionInMillis;

    public MisaRiaThreadPoolConfiguration(Integer size, Long waitingTimeForTasksCompletionInMillis) {
        this.size = size;
        this.waitingTimeForTasksCompletionInMillis = waitingTimeForTasksCompletionInMillis;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Long getWaitingTimeForTasksCompletionInMillis() {
        return waitingTimeForTasksCompletionInMillis;
    }

    public void setWaitingTimeForTasksCompletionInMillis(Long waitingTimeForTasksCompletionInMillis) {
        this.waitingTimeForTasksCompletionInMillis = waitingTimeForTasksCompletionInMillis;
    }
}
