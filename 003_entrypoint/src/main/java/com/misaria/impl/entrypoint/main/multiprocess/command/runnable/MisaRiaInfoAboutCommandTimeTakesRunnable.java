/*
 * Prints a progress line to a given stream at a fixed interval, reporting how long has passed
 * since run began, until stop is called from another thread. Pacing comes from a
 * MisaRiaThreadWrapper. The wrapper is registered with the shared activity manager while running
 * and unregistered on stop.
 */
package com.misaria.impl.entrypoint.main.multiprocess.command.runnable;

import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * runnable that periodically prints the time elapsed since it was started, using {@link MisaRiaThreadWrapper}
 */

public class MisaRiaInfoAboutCommandTimeTakesRunnable implements Runnable {

    /**
     * Volatile so that a stop call from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;

    private OutputStream outputStream;
    private MisaRiaLogger misaRiaLogger;
    private String message;
    private long timeToSleep;

    private MisaRiaThreadWrapper misaRiaThreadWrapper;
    private MisaRiaThreadActivityManager misaRiaThreadActivityManager;

    public MisaRiaInfoAboutCommandTimeTakesRunnable(String message, OutputStream outputStream,
                                                   long timeToSleep, MisaRiaLogger misaRiaLogger) {
        this.outputStream = outputStream;
        this.misaRiaLogger = misaRiaLogger;
        this.message = message;
        this.timeToSleep = timeToSleep;

        misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
    }

    /**
     * The wrapper is created only inside run, so calling stop before run sets the flag without
     * unregistering anything.
     */
    public void stop() {
        running = false;

        if (misaRiaThreadWrapper != null) {
            misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
        }
    }

    @Override
    public void run() {
        misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, timeToSleep, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                misaRiaLogger.log(3, LogMode.ERROR, message, th);
            }
        });

        misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);


        PrintStream printStream = new PrintStream(outputStream);
        long startTime = System.currentTimeMillis();

        // The flag is checked only before each wait, so a stop that arrives during a wait may
        // still let one more line be printed.
        while (running) {

            misaRiaThreadWrapper.waitThread();

            long difference = System.currentTimeMillis() - startTime;

            // Seconds use integer division, so 2500 ms elapsed prints as "2 seconds (2500
            // milliseconds)".
            printStream.println(message + difference / 1000 + " seconds (" + difference + " milliseconds)");

            // Flushed after each line so the reader sees progress at once. The PrintStream is
            // never closed, which leaves the underlying stream open for its owner.
            printStream.flush();
        }
    }
}
