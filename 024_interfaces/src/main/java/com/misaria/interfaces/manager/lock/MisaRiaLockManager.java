/*
 * Per-type locks taken without waiting: a caller that gets false must not run its operation under
 * that lock, and whoever took a lock frees it with unlock, which does not check the holder. The
 * overloads without a PrintStream do the same work without reporting.
 */
package com.misaria.interfaces.manager.lock;

import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;

import java.io.PrintStream;

/**
 * Non-blocking locks of the main server, one per lock type: an operation on processes or files
 * takes the lock of its type if it is free, and gives it back when done. The variants with a
 * PrintStream report the lock state on it.
 */
public interface MisaRiaLockManager {

    /**
     * Takes the lock of the given type for the given operation if no other operation holds it.
     *
     * @return true if the lock was taken, false if it is held already
     */
    Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType, PrintStream printStream);

    /**
     * Returns a Boolean object, so a caller that unboxes it relies on a non-null result.
     */
    Boolean lockIfPossible(MisaRiaLockType misaRiaLockType, MisaRiaLockedOperationType misaRiaLockedOperationType);

    /**
     * Frees the lock of the given type, whoever holds it.
     */
    void unlock(MisaRiaLockType misaRiaLockType, PrintStream printStream);

    /**
     * Silent form of unlock.
     */
    void unlock(MisaRiaLockType misaRiaLockType);

    /**
     * Frees every lock.
     */
    void releaseAllLocks(PrintStream printStream);

    /**
     * After either releaseAllLocks form, every lock is free for the next lockIfPossible.
     */
    void releaseAllLocks();

    /**
     * The lock of the given type, to see whether it is held and by which operation.
     */
    MisaRiaLockWrapper getLock(MisaRiaLockType misaRiaLockType);
}
