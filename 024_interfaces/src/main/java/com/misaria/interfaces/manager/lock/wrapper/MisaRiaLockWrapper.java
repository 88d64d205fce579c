/*
 * Two plain mutable fields with setters and no synchronization of their own, handed out by the
 * lock manager's getLock.
 */
package com.misaria.interfaces.manager.lock.wrapper;

import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;

/**
 * The state of one lock: whether it is held, and by which operation.
 */
public class MisaRiaLockWrapper {

    /**
     * Starts false, so a new wrapper is free whatever operation its constructor records, such as
     * INIT_LOCK.
     */
    private boolean locked;

    private MisaRiaLockedOperationType misaRiaLockedOperationType;

    /**
     * Sets only the operation; locked stays false until setLocked(true) is called.
     */
    public MisaRiaLockWrapper(MisaRiaLockedOperationType misaRiaLockedOperationType) {
        this.misaRiaLockedOperationType = misaRiaLockedOperationType;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public MisaRiaLockedOperationType getMisaRiaLockedOperationType() {
        return misaRiaLockedOperationType;
    }

    public void setMisaRiaLockedOperationType(MisaRiaLockedOperationType misaRiaLockedOperationType) {
        this.misaRiaLockedOperationType = misaRiaLockedOperationType;
    }
}
