/*
 * Uses one default lock manager to check that each lock type is held by one operation at a time,
 * independently of other types. It also checks that both unlock and releaseAllLocks make a lock
 * available again.
 */
package com.misaria.impl.manager.lock.defaults;

import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MisaRiaDefaultLockManagerImplTest {

    @Test
    void aLockIsHeldByOneOperationUntilItIsReleased() {
        MisaRiaDefaultLockManagerImpl manager = new MisaRiaDefaultLockManagerImpl();
        MisaRiaLockType disk = MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION;

        // The overloads with and without a print stream behave the same.
        assertTrue(manager.lockIfPossible(disk, MisaRiaLockedOperationType.SAVE_PART, System.out));
        // A second attempt on a held type fails even with the same operation.
        assertFalse(manager.lockIfPossible(disk, MisaRiaLockedOperationType.SAVE_PART));
        // getLock reports which operation holds the type.
        assertEquals(MisaRiaLockedOperationType.SAVE_PART, manager.getLock(disk).getMisaRiaLockedOperationType());
        // Holding the disk lock does not block the process lock.
        assertTrue(manager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, MisaRiaLockedOperationType.START));

        manager.unlock(disk, System.out);
        assertTrue(manager.lockIfPossible(disk, MisaRiaLockedOperationType.START_DISTRIBUTION));

        // Frees both held types at once, as the two lockIfPossible calls after it show.
        manager.releaseAllLocks();
        assertTrue(manager.lockIfPossible(disk, MisaRiaLockedOperationType.REMOVE));
        assertTrue(manager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, MisaRiaLockedOperationType.STOP_GRACEFULLY));
    }
}
