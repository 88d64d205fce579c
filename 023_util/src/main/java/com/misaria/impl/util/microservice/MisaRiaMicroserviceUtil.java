/*
 * Shuts down a child process in two stages and then blocks for a while. The OS is first asked to
 * kill the process by its pid through MisaRiaOSUtil, then the Java Process handle is forcibly
 * destroyed whether or not that worked. Finally a MisaRiaThreadWaiter is registered with the
 * shared MisaRiaThreadWaiterManager and waited on. Progress and errors all go to the caller's
 * PrintStream.
 */
package com.misaria.impl.util.microservice;

import com.misaria.impl.util.microservice.exception.MisaRiaMicroserviceUtilException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;

import java.io.PrintStream;

public class MisaRiaMicroserviceUtil {

    private MisaRiaMicroserviceUtil() {}

    /**
     * Kills a process by its OS pid, then forcibly through its Process handle, then waits on a
     * registered thread waiter. Every failure is wrapped in MisaRiaMicroserviceUtilException.
     */
    public static void destroyProcessInternalWithDelay(String processName,
                                                       String processId,
                                                       Process process,
                                                       PrintStream printStream,
                                                       int timeToWait,
                                                       Object threadOwner)
        throws MisaRiaMicroserviceUtilException {
        printStream.println("start destroy process:" + processName + " with process id:" + processId);

        MisaRiaThreadWaiterManager misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        // The waiter's logger writes to the same PrintStream as the progress messages, so one
        // stream holds the whole shutdown trace.
        MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(threadOwner, timeToWait, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                printStream.println(message);
                th.printStackTrace(printStream);
            }
        });

        try {
            try {
                // The pid is parsed only to reject non-numeric text before it is put into an OS
                // kill command. A value like "abc" is logged and the OS step is skipped.
                Long.parseLong(processId);

                MisaRiaOSUtil.terminateProcessByPid(processId);
                printStream.println("process:" + processName + " with process id:" + processId + " was properly destroy by OS destroy command");
            } catch (NumberFormatException e) {
                printStream.println("process:" + processName + " with process id:" + processId + " for process:" + processName + " has wrong format caused by:");
                e.printStackTrace(printStream);
            } finally {
                // Runs whether the OS kill succeeded, was skipped or threw. An exception from
                // terminateProcessByPid still propagates after this block, which skips
                // registration and the wait.
                process.destroyForcibly();
                printStream.println("process:" + processName + " linked with microservice process id:" + processId + " was destroyed");
            }

            misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);

            misaRiaThreadWaiter.waitThread();
        } catch (Throwable th) {
            // Any failure, including one from the OS kill or the wait, reaches the caller as this
            // exception with the original as its cause.
            throw new MisaRiaMicroserviceUtilException("an error occurred during destroying process:" + processName + " linked with process id:" + processId + " caused by:", th);
        } finally {
            // Unregisters in finally so the waiter leaves the manager even when an earlier step
            // threw.
            misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
        }
    }
}
