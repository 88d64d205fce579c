package com.misaria.impl.manager.lock.empty;

import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;

import java.io.PrintStream;

/**
 * empty dummy implementation of lock manager to be able to turn off locking when needed
 */
public class MisaRiaEmptyLockManagerImpl implements MisaRiaLockManager {

    /**
     * One wrapper shared by every lock type.
     */
    private MisaRiaLockWrapper misaRiaLockWrapper;

    public MisaRiaEmptyLockManagerImpl(){
        // Created with EMPTY as its operation type, so getLock never reports a holding operation.
        this.misaRiaLockWrapper = new MisaRiaLockWrapper(MisaRiaLockedOperationType.EMPTY);
    }

    /**
     * does not lock anything
     * @param misaRiaLockType type of lock
     * @param misaRiaLockedOperationType operation type that would hold the lock
     * @param printStream stream for lock state messages
     * @return always true
     */
    @Override
    public Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType, PrintStream printStream) {
        // Always grants the lock, so callers that would exclude each other under the default
        // manager run together here.
        return true;
    }

    /**
     * Method does not supported!!!
     * does nothing
     *
     * @param printStream stream for lock state messages
     */
    @Override
    public void releaseAllLocks(PrintStream printStream) {
        // do nothing
    }

    /**
     * Method does not supported!!!
     * does nothing
     * @param misaRiaLockType        type of lock
     * @param printStream           stream for lock state messages
     */
    @Override
    public void unlock(MisaRiaLockType misaRiaLockType, PrintStream printStream) {
        // do nothing
    }


    /**
     * does not lock anything
     * @param misaRiaLockType type of lock
     * @param misaRiaLockedOperationType operation type that would hold the lock
     * @return always true
     */
    @Override
    public Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType) {
        // Same as the printing variant: nothing is recorded, so a later unlock has nothing to
        // undo.
        return true;
    }

    /**
     * return the same empty lock wrapper for every type
     * @param misaRiaLockType type of lock
     * @return lock wrapper
     */
    @Override
    public MisaRiaLockWrapper getLock(MisaRiaLockType misaRiaLockType) {
        // The same instance for every type, so a change made through one type's wrapper shows for
        // all types.
        return this.misaRiaLockWrapper;
    }

    /**
     * Method does not supported!!!
     * does nothing
     */
    @Override
    public void releaseAllLocks() {
        // do nothing
    }

    /**
     * Method does not supported!!!
     * does nothing
     * @param misaRiaLockType type of lock
     */
    @Override
    public void unlock(MisaRiaLockType misaRiaLockType) {
        // do nothing
    }
}
