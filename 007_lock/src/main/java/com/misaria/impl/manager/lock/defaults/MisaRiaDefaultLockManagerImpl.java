package com.misaria.impl.manager.lock.defaults;

import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Comment:
 * <p>
 * Class is used to manage locking when executing/modifying microservice or related processes,
 * it keeps one lock per lock type, each marked with the operation type that holds it;
 * locking never blocks the calling thread, it only reports whether the lock could be taken
 * more description and specification in MisaRiaLockManager and empty dummy implementation:
 * MisaRiaEmptyLockManagerImpl described
 * <p>
 *
 */
public class MisaRiaDefaultLockManagerImpl implements MisaRiaLockManager {

    /**
     * One wrapper per lock type. Only the six types put in the constructor are present, so any
     * other type gives a null wrapper and the methods below throw NullPointerException.
     */
    private EnumMap<MisaRiaLockType, MisaRiaLockWrapper> lockMap;

    /**
     * Guards every read and write of the wrappers, so checking isLocked and setting locked happen
     * as one step.
     */
    private Lock checkLock;

    public MisaRiaDefaultLockManagerImpl() {
        lockMap = new EnumMap<>(MisaRiaLockType.class);
        // Every type starts with INIT_LOCK as its operation type. Release and unlock later set
        // EMPTY instead.
        lockMap.put(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));
        lockMap.put(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));
        lockMap.put(MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));
        lockMap.put(MisaRiaLockType.MAIN_SERVER_TRANSMISSION_COMMAND_INTERPRETER, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));
        lockMap.put(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));
        lockMap.put(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK, new MisaRiaLockWrapper(MisaRiaLockedOperationType.INIT_LOCK));

        // use fair
        checkLock = new ReentrantLock(true);
    }

    /**
     * try to lock by lock type for the given operation type if possible
     *
     * @param misaRiaLockType            type of lock
     * @param misaRiaLockedOperationType operation type that will hold the lock
     * @param printStream               stream for lock state messages
     * @return true if the lock was taken by this operation, false if it is already held
     */
    @Override
    public Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType, PrintStream printStream) {
        // Without checkLock, two callers could both see the type unlocked and both return true.
        this.checkLock.lock();
        try {
            MisaRiaLockWrapper misaRiaLockWrapper = this.lockMap.get(misaRiaLockType);
            // Not reentrant: a type already held returns false even to the same operation type.
            if (misaRiaLockWrapper.isLocked()) {
                printStream.println("lock by type:" + misaRiaLockType + " is kept by operation:" + misaRiaLockWrapper.getMisaRiaLockedOperationType());
                return false;
            } else {
                printStream.println("lock by type:" + misaRiaLockType + " is lock by operation:" + misaRiaLockedOperationType);
                // Records which operation holds the lock, so a refused caller is told the holder.
                misaRiaLockWrapper.setMisaRiaLockedOperationType(misaRiaLockedOperationType);
                misaRiaLockWrapper.setLocked(true);
                return true;
            }
        } finally {
            // Released in finally, so a null wrapper or a failing print does not leave checkLock
            // held and block every later call.
            this.checkLock.unlock();
        }
    }

    /**
     * do unlock of all locks
     *
     * @param printStream stream for lock state messages
     */
    @Override
    public void releaseAllLocks(PrintStream printStream) {
        this.checkLock.lock();
        try {
            // Clears every type, whatever operation holds it.
            for (MisaRiaLockWrapper misaRiaLockWrapper : this.lockMap.values()) {
                misaRiaLockWrapper.setMisaRiaLockedOperationType(MisaRiaLockedOperationType.EMPTY);
                misaRiaLockWrapper.setLocked(false);
            }
            printStream.println("all locks was released");
        } finally {
            this.checkLock.unlock();
        }
    }

    /**
     * force unlock by provided type
     *
     * @param misaRiaLockType        type of lock
     * @param printStream           stream for lock state messages
     */
    @Override
    public void unlock(MisaRiaLockType misaRiaLockType, PrintStream printStream) {
        this.checkLock.lock();
        try {
            // No holder check: any caller may release any type, and unlocking a free type only
            // resets it to EMPTY.
            MisaRiaLockWrapper misaRiaLockWrapper = this.lockMap.get(misaRiaLockType);
            // Printed before the reset, so the message names the operation that held the lock.
            printStream.println("lock by type:" + misaRiaLockType + " is unlock by operation:" + misaRiaLockWrapper.getMisaRiaLockedOperationType());
            misaRiaLockWrapper.setMisaRiaLockedOperationType(MisaRiaLockedOperationType.EMPTY);
            misaRiaLockWrapper.setLocked(false);
        } finally {
            this.checkLock.unlock();
        }
    }

    /**
     * try to lock by lock type for the given operation type if possible
     *
     * @param misaRiaLockType            type of lock
     * @param misaRiaLockedOperationType operation type that will hold the lock
     * @return true if the lock was taken by this operation, false if it is already held
     */
    @Override
    public Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType) {
        // Same check-and-set as the printing variant, without messages.
        this.checkLock.lock();
        try {
            MisaRiaLockWrapper misaRiaLockWrapper = this.lockMap.get(misaRiaLockType);
            if (misaRiaLockWrapper.isLocked()) {
                return false;
            } else {
                misaRiaLockWrapper.setMisaRiaLockedOperationType(misaRiaLockedOperationType);
                misaRiaLockWrapper.setLocked(true);
                return true;
            }
        } finally {
            this.checkLock.unlock();
        }
    }

    /**
     * return lock by provided type
     *
     * @param misaRiaLockType type of lock
     * @return lock wrapper
     */
    @Override
    public MisaRiaLockWrapper getLock(MisaRiaLockType misaRiaLockType) {
        this.checkLock.lock();
        try {
            // Returns the stored wrapper itself. checkLock covers only the lookup, so reading or
            // changing its fields afterwards happens outside checkLock.
            return this.lockMap.get(misaRiaLockType);
        } finally {
            this.checkLock.unlock();
        }
    }

    /**
     * do unlock of all locks
     */
    @Override
    public void releaseAllLocks() {
        this.checkLock.lock();
        try {
            for (MisaRiaLockWrapper misaRiaLockWrapper : this.lockMap.values()) {
                misaRiaLockWrapper.setMisaRiaLockedOperationType(MisaRiaLockedOperationType.EMPTY);
                misaRiaLockWrapper.setLocked(false);
            }
        } finally {
            this.checkLock.unlock();
        }
    }

    /**
     * force unlock by provided type
     *
     * @param misaRiaLockType type of lock
     */
    @Override
    public void unlock(MisaRiaLockType misaRiaLockType) {
        this.checkLock.lock();
        try {
            MisaRiaLockWrapper misaRiaLockWrapper = this.lockMap.get(misaRiaLockType);
            misaRiaLockWrapper.setMisaRiaLockedOperationType(MisaRiaLockedOperationType.EMPTY);
            misaRiaLockWrapper.setLocked(false);
        } finally {
            this.checkLock.unlock();
        }
    }
}
