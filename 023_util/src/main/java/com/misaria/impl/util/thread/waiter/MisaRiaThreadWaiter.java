package com.misaria.impl.util.thread.waiter;

import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;

/**
 * This class is used as lock mechanism by objects operating for own {@link java.lang.Thread} instance. If thread
 * need pause then it is can do it by specified {@link MisaRiaThreadWaiter} instance.
 */
public class MisaRiaThreadWaiter {

    private Object object;
    private long timeToWait;
    private volatile boolean wait, stop;
    private MisaRiaThreadActivityLogger misaRiaThreadActivityLogger;

    /**
     * Constructor accepts associated object, time to wait, and logger.
     */
    public MisaRiaThreadWaiter(final Object object, final long timeToWait, MisaRiaThreadActivityLogger misaRiaThreadActivityLogger) {
        this.object = object;
        this.timeToWait = timeToWait;
        this.stop = false;
        this.misaRiaThreadActivityLogger = misaRiaThreadActivityLogger;
    }

    /**
     * @return time to wait.
     */
    public long getTimeToWait() {
        return timeToWait;
    }

    /**
     * @return <code>true</code> if thread has been paused otherwise <code>false</code>.
     */
    public synchronized boolean isWait() {
        return wait;
    }

    /**
     * Method pause thread.
     */
    public synchronized void waitThread() {
        // Set before blocking so isWait reports true while parked; wait() releases this monitor,
        // letting wakeUpThread and isStop run meanwhile.
        this.wait = true;
        try {
            // Bounded by timeToWait and skipped once stopped, so a wake-up or stop that came
            // before this wait does not leave the thread waiting forever.
            if (!stop) {
                wait(timeToWait);
            }
        } catch (InterruptedException e) {
            // An interrupt simply ends the wait.
        } catch (Throwable e) {
            misaRiaThreadActivityLogger.logError("an unexpected error occurred during wait microservice on:" + this + " caused by", e);
        }
    }

    /**
     * Method wakes up thread.
     */
    public synchronized void wakeUpThread() {
        try {
            // Wakes at most one thread waiting on this waiter; with none waiting the call has no
            // effect.
            notify();
        } catch (Throwable e) {
            misaRiaThreadActivityLogger.logError("an error occurred during notify microservice on:" + this + " caused by", e);
        }
        // Cleared only here, so after an interrupted wait isWait stays true until wakeUpThread is
        // called.
        this.wait = false;
    }

    /**
     * Method sets the stop flag.
     */
    public synchronized void stop() {
        // Only sets the flag; it does not notify, so a thread parked in waitThread waits out its
        // time, and a later waitThread returns at once.
        stop = true;
    }

    /**
     * Method return value about flag that has been set by {@link MisaRiaThreadWaiter#stop()} method.
     *
     * @return <code>true</code> if flag is set, <code>false</code> otherwise
     */
    public synchronized boolean isStop() {
        return stop;
    }

    /**
     * @return object associated with this waiter.
     */
    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        // Used in the log messages above; flags and logger are left out.
        return "MisaRiaThreadWaiter{" +
                "object=" + object +
                ", timeToWait=" + timeToWait +
                '}';
    }

}
