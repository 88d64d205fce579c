/*
 * A singleton that forwards thread wrappers to the MisaRiaThreadWaiterManager singleton.
 * registerThread returns its argument unchanged, so it can be chained. unregisterThread ignores
 * null, removes the wrapper from the waiter manager first, and only then wakes it if it is still
 * waiting.
 */
package com.misaria.impl.util.thread;

import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;

/**
 * Older name of {@link MisaRiaThreadWaiterManager}: wrappers are woken by the same control thread.
 * Unregistering also wakes a wrapper that is waiting, so its thread is not left parked.
 */
public final class MisaRiaThreadActivityManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final MisaRiaThreadActivityManager misaRiaThreadActivityManager = new MisaRiaThreadActivityManager();

    private MisaRiaThreadActivityManager() {
    }

    public static MisaRiaThreadActivityManager getInstance() {
        return misaRiaThreadActivityManager;
    }

    public MisaRiaThreadWrapper registerThread(MisaRiaThreadWrapper misaRiaThreadWrapper) {
        MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWrapper);
        return misaRiaThreadWrapper;
    }

    public void unregisterThread(MisaRiaThreadWrapper misaRiaThreadWrapper) {
        if (misaRiaThreadWrapper == null) {
            return;
        }
        MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWrapper);
        if (misaRiaThreadWrapper.isWait()) {
            misaRiaThreadWrapper.wakeUpThread();
        }
    }
}
