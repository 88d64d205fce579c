package com.misaria.impl.util.loop;

import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that runs callback functions in a loop, each on its own thread, and keys each loop by
 * a random hex id handed back to the caller.
 */
public class MisaRiaLoopManager {

    /**
     * A concurrent map lets stopAll iterate while stopFunction removes entries, with no
     * ConcurrentModificationException.
     */
    private Map<String, MisaRiaLoopManagerThread> threadMap = new ConcurrentHashMap<>();

    private MisaRiaLoopManager() {

    }

    private static MisaRiaLoopManager instance = new MisaRiaLoopManager();

    public static MisaRiaLoopManager getInstance() {
        return instance;
    }

    /**
     * The function runs at once, then the thread waits periodTimeInMilliseconds, and this repeats
     * until stopFunction clears the flag. Any failure while setting up is wrapped in
     * MisaRiaLoopManagerException.
     */
    public String registerAndStartFunction(MisaRiaCallbackFunction misaRiaFunction, int periodTimeInMilliseconds,
                                           MisaRiaLogger misaRiaLogger) throws MisaRiaLoopManagerException {
        try {
            //generating an id for user
            String id = MisaRiaSecurityUtil.getSecureRandomHexString();
            //making wrapper
            MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, periodTimeInMilliseconds,
                    new MisaRiaThreadActivityLogger() {
                        @Override
                        public void logError(String message, Throwable th) {
                            // Errors reported by the waiter go to the caller's logger at level 1.
                            misaRiaLogger.log(1, LogMode.ERROR, message, th);
                        }
                    });

            //we register thread for management each thread live time
            MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWaiter);

            //creating thread for generating function execution
            MisaRiaLoopManagerThread thread = new MisaRiaLoopManagerThread(new MisaRiaLoopManagerRunnable(misaRiaThreadWaiter, true) {
                // An exception thrown by call() ends this loop; the map entry stays until
                // stopFunction is called for its id.
                @Override
                public void run() {
                    while (this.isHaveToRunning()) {
                        //executing function
                        misaRiaFunction.call();
                        //waiting for period
                        misaRiaThreadWaiter.waitThread();
                    }
                }
            });

            //putting thread into map
            threadMap.put(id, thread);
            // The entry is put before start, so the id can be stopped as soon as the thread runs.
            thread.start();
            return id;
        } catch (Exception e) {
            throw new MisaRiaLoopManagerException("an error occurred during registering and starting function caused by:", e);
        }
    }

    /**
     * A null or unknown id does nothing. This returns without waiting for the thread to end, so a
     * call() already in progress still completes.
     */
    public void stopFunction(String id) throws MisaRiaLoopManagerException {
        try {
            //simply check input
            if (id == null) {
                return;
            }

            //get thread from local threadMap
            MisaRiaLoopManagerThread misaRiaLoopManagerThread = null;

            //simply check if we have thread in list
            if (threadMap.containsKey(id)) {

                //trying get thread from list
                try {
                    misaRiaLoopManagerThread = threadMap.get(id);
                } catch (NullPointerException ex) {
                    //simply swallow
                }

                //getting loop runnable
                MisaRiaLoopManagerRunnable misaRiaLoopManagerRunnable = misaRiaLoopManagerThread.getMisaRiaLoopManagerRunnable();

                //tell loop runnable to finish local loop (now execution will pass method run)
                misaRiaLoopManagerRunnable.setHaveToRunning(false);

                //getting a MisaRiaThreadWaiter
                MisaRiaThreadWaiter misaRiaThreadWaiter = misaRiaLoopManagerRunnable.getMisaRiaThreadWaiter();

                //wake up waiter (waiter can wait a long time) - thread goes to finish his work
                misaRiaThreadWaiter.wakeUpThread();

                //unregister a thread from list of MisaRiaThreadWaiter
                MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWaiter);

                //the second try - call interrupt on thread (sometimes is needed)
                try {
                    // Clearing the flag and waking the waiter should be enough; the interrupt also
                    // reaches a thread blocked anywhere else.
                    misaRiaLoopManagerThread.interrupt();
                } catch (Exception ex) {
                    //we do not need a exception
                }

                //finally remove thread from list
                try {
                    threadMap.remove(id);
                } catch (NullPointerException ex) {
                    //we do not need a exception
                }
            }
        } catch (Throwable th) {
            throw new MisaRiaLoopManagerException("an error occurred during stopping function by id:" + id + " caused by:", th);
        }
    }

    /**
     * Stops loops one id at a time; the first exception ends the pass and later ids stay running.
     */
    public void stopAll() throws MisaRiaLoopManagerException {
        for (Map.Entry<String, MisaRiaLoopManagerThread> entry : threadMap.entrySet()) {
            String id = entry.getKey();
            this.stopFunction(id);
        }
    }

    /**
     * Keeps its runnable because Thread does not expose the target it was given, and stopFunction
     * needs it.
     */
    class MisaRiaLoopManagerThread extends Thread {

        private MisaRiaLoopManagerRunnable misaRiaLoopManagerRunnable;

        public MisaRiaLoopManagerThread(MisaRiaLoopManagerRunnable misaRiaLoopManagerRunnable) {
            super(misaRiaLoopManagerRunnable);
            this.misaRiaLoopManagerRunnable = misaRiaLoopManagerRunnable;
        }

        public MisaRiaLoopManagerRunnable getMisaRiaLoopManagerRunnable() {
            return this.misaRiaLoopManagerRunnable;
        }
    }

    /**
     * The haveToRunning flag is read by the loop thread and written by stopFunction's thread; the
     * waiter passed in is the one the loop waits on.
     */
    abstract class MisaRiaLoopManagerRunnable implements Runnable {
        private boolean haveToRunning = false;
        private MisaRiaThreadWaiter misaRiaThreadWaiter;

        public MisaRiaLoopManagerRunnable(MisaRiaThreadWaiter misaRiaThreadWaiter, boolean haveToRunning) {
            this.haveToRunning = haveToRunning;
            this.misaRiaThreadWaiter = misaRiaThreadWaiter;
        }

        public boolean isHaveToRunning() {
            return haveToRunning;
        }

        public void setHaveToRunning(boolean haveToRunning) {
            this.haveToRunning = haveToRunning;
        }

        public MisaRiaThreadWaiter getMisaRiaThreadWaiter() {
            return this.misaRiaThreadWaiter;
        }
    }
}
