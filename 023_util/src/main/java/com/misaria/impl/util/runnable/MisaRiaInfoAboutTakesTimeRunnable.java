package com.misaria.impl.util.runnable;

import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;

import java.io.PrintStream;

/**
 * Runnable which is responsible for printing on output
 * time which takes any operation to finish.
 * Is useful for example for printing time taking
 * establishing connection between client
 * and service where the most complicated and taking
 * most time is surrogating object loading.
 */
public class MisaRiaInfoAboutTakesTimeRunnable implements Runnable {

    /**
     * running thread flag -- is setting to true during
     * thread running. When set to false thread is stopping
     * and not printing internal info.
     */
    private volatile boolean running = true;

    /**
     * steam on which output will be printed
     */
    private PrintStream printStream;

    /**
     * should be small part of message printing with time remaining
     */
    private String message;

    /**
     * time taken between printing output
     */
    private long timeToSleep;

    /**
     * api for thread timeWaiter for waiting thread
     */
    private MisaRiaThreadWaiter misaRiaThreadWaiter;

    /**
     * manager of thread waiters
     */
    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

    /**
     * constructs proper instance of MisaRiaInfoAboutTakesTimeRunnable with parameters:
     *
     * @param message     should be small part of message printing with time remaining
     * @param printStream stream on which output will be printed
     * @param timeToSleep time waiting between printing output
     */
    public MisaRiaInfoAboutTakesTimeRunnable(String message, PrintStream printStream, long timeToSleep) {
        this.printStream = printStream;
        this.message = message;
        this.timeToSleep = timeToSleep;
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
    }

    /**
     * sets stopped running flag and do nothing if running is set to false
     * while running is set to true proceed with running -> sender of this
     * object is responsible for initialize if proceed with running or not
     */
    public void stop() {
        // The flag is volatile so the loop in run sees the change. The waiter is null until run
        // has started, hence the check.
        running = false;
        if (misaRiaThreadWaiter != null) {
            misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
        }
    }

    /**
     * returns running flag which indicates if thread is running or not
     *
     * @return running flag
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * runs this runnable object thread on which it
     * runs. Thread waiting for any of notify object and until it was stopped
     * or any of waiting timers has elapsed.
     */
    @Override
    public void run() {
        // Created on the running thread itself; waiter errors are printed to the same stream as
        // the timing lines.
        misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, timeToSleep, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                th.printStackTrace(printStream);
            }
        });
        misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);
        long startTime = System.currentTimeMillis();
        // Waits first and prints afterwards, so the first line appears about timeToSleep after
        // start, and one more line can follow a stop that arrives during a wait.
        while (running) {
            misaRiaThreadWaiter.waitThread();
            long difference = System.currentTimeMillis() - startTime;
            // Integer division truncates the seconds. Example: 2750 ms elapsed prints "2 seconds
            // (2750 milliseconds)".
            printStream.println(message + (difference / 1000) + " seconds (" + (difference) + " milliseconds)");
        }
    }

}
