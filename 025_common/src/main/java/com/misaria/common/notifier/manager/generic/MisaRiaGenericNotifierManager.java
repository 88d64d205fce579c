/*
 * Keeps a list of notifiers and a started flag and drives the notifiers through start and stop.
 * The flag changes only inside the object's lock, and a start call while started, or a stop call
 * while stopped, returns at once. The notifier callbacks run outside that lock, so a slow notifier
 * never holds it. Failures are gathered while every notifier is still called, and the first is
 * rethrown at the end.
 */
package com.misaria.common.notifier.manager.generic;

import com.misaria.common.notifier.interfaces.generic.MisaRiaGenericNotifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the generic notifiers of a microservice. The microservice starter registers one manager
 * in the singleton manager (under this class), starts the notifiers when the microservice is up
 * and stops them, in reverse order, before it goes down. A notifier registered while the
 * notifiers run is started at once.
 */
public class MisaRiaGenericNotifierManager {

    /**
     * Copy-on-write, so the start loop walks a snapshot and a registration during it throws no
     * ConcurrentModificationException.
     */
    private final List<MisaRiaGenericNotifier> misaRiaGenericNotifiers = new CopyOnWriteArrayList<>();

    /**
     * Volatile so reads outside the lock see the latest value; every write happens inside
     * synchronized blocks.
     */
    private volatile boolean isStarted = false;

    public void registerNotifier(MisaRiaGenericNotifier misaRiaGenericNotifier) {
        // Rejected here so the loops never meet a null entry.
        if (misaRiaGenericNotifier == null) {
            throw new IllegalArgumentException("generic notifier must not be null");
        }
        boolean startNow;
        // Adding and reading the flag in one locked step means a notifier added before the flag
        // flips is left to the start loop, and one added after starts itself below.
        synchronized (this) {
            misaRiaGenericNotifiers.add(misaRiaGenericNotifier);
            startNow = isStarted;
        }
        // Runs outside the lock; if it throws, the exception reaches the caller and the notifier
        // stays registered.
        if (startNow) {
            misaRiaGenericNotifier.startGenericNotifier();
        }
    }

    /**
     * Starts every registered notifier; a failing one does not keep the others from starting,
     * and the first failure is rethrown at the end.
     */
    public void startGenericNotifiers() {
        // Checking and flipping the flag together under the lock lets only one of two racing start
        // calls go on to the loop.
        synchronized (this) {
            if (isStarted) {
                return;
            }
            // Set before the loop, so the flag stays true even if some notifiers fail; a second
            // call then returns at once without retrying them.
            isStarted = true;
        }
        RuntimeException firstError = null;
        // With A, B and C registered and B throwing, A and C still start and B's exception is
        // thrown once C has run.
        for (MisaRiaGenericNotifier misaRiaGenericNotifier : misaRiaGenericNotifiers) {
            try {
                misaRiaGenericNotifier.startGenericNotifier();
            } catch (RuntimeException e) {
                // Only the first exception is kept; later ones from other notifiers are dropped.
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }

    /**
     * Stops every registered notifier, the last registered first; failures are handled as in
     * startGenericNotifiers.
     */
    public void stopGenericNotifiers() {
        synchronized (this) {
            if (!isStarted) {
                return;
            }
            // Cleared before the loop, so the flag reads false even if some stops fail.
            isStarted = false;
        }
        RuntimeException firstError = null;
        // Taken as an array so it can be walked by index from the end.
        Object[] notifiers = misaRiaGenericNotifiers.toArray();
        // With A, B and C registered in that order, stops run C, then B, then A.
        for (int i = notifiers.length - 1; i >= 0; i--) {
            try {
                ((MisaRiaGenericNotifier) notifiers[i]).stopGenericNotifier();
            } catch (RuntimeException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }
}
