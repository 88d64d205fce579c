package com.misaria.impl.util.runnable;

import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.PrintStream;

/**
 * Runnable with responsibility for printing information about
 * time remaining to timeout of currently executed operation.
 * Time is printed on output stream periodically while
 * the runnable thread on which it runs is executing.
 */
public class MisaRiaInfoAboutTimeRemainingToTimeoutRunnable implements Runnable {

    /**
     * Volatile so stop from another thread is seen by the loop; if false is passed to the
     * constructor, run prints nothing.
     */
    private volatile boolean run;
    private PrintStream printStream;
    private long timeOut;
    private String operationName;
    private String microserviceName;

    /**
     * api for thread timeWaiter for waiting thread
     */
    private MisaRiaThreadWaiter misaRiaThreadWaiter;

    /**
     * manager of thread waiters
     */
    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

    /**
     * configured misaRiaLogger which will be used
     * to log internal errors
     */
    private MisaRiaLogger misaRiaLogger;

    /**
     * time to wait between subsequent output logs
     */
    private int TIME_TO_WAIT = 10000;

    /**
     * constructs proper instance of MisaRiaInfoAboutTimeRemainingToTimeoutRunnable
     * with name of executed operation and limit of time for finish
     * its execution
     *
     * @param microserviceName microservice to which operation is going to be executed
     * @param operationName    name of executed operation
     * @param run              run flag
     * @param timeOut          timeOut of operation in milliseconds
     * @param printStream      stream on which this thread will print its data
     * @param misaRiaLogger     misaRiaLogger used to log internal errors
     */
    public MisaRiaInfoAboutTimeRemainingToTimeoutRunnable(String microserviceName, String operationName, boolean run, long timeOut, PrintStream printStream, MisaRiaLogger misaRiaLogger) {
        this.operationName = operationName;
        this.microserviceName = microserviceName;
        this.run = run;
        this.printStream = printStream;
        this.timeOut = timeOut;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
    }

    /**
     * runs thread on which this runnable runs
     */
    @Override
    public void run() {
        // Each wait lasts up to TIME_TO_WAIT, 10000 ms, between printed lines.
        misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, TIME_TO_WAIT, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                misaRiaLogger.log(2, LogMode.ERROR, message, th);
            }
        });
        misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);
        long startTime = System.currentTimeMillis();
        // Prints before waiting, so the first line appears at once with nearly the full timeout
        // remaining.
        while (run) {
            long difference = System.currentTimeMillis() - startTime;
            // Example: timeOut 60000 and 25000 elapsed give 35000, printed as 35 seconds. The
            // value has no lower bound and turns negative once the timeout has passed.
            long timeRemaining = timeOut - difference;
            printStream.println("time remaining to finish operation:" + operationName + " on microservice:" + microserviceName + ":" + (timeRemaining / 1000) + " seconds (" + timeRemaining + " milliseconds)");
            misaRiaThreadWaiter.waitThread();
        }
    }

    /**
     * stops thread on which this runnable runs
     */
    public void stop() {
        run = false;
        // The waiter is null until run has started, hence the check.
        if (misaRiaThreadWaiter != null) {
            misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
        }
    }

}
