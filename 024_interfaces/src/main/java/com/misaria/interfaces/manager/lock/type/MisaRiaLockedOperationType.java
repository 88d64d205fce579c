/*
 * Operations that can hold a lock; EMPTY and INIT_LOCK are markers, not operations.
 */
package com.misaria.interfaces.manager.lock.type;

/**
 * The operation that holds a lock. EMPTY marks a freed lock and INIT_LOCK one never taken yet.
 */
public enum MisaRiaLockedOperationType {
    EMPTY,
    INIT_LOCK,
    START,
    STOP_GRACEFULLY,
    STOP_TERMINATE,
    RESTART,
    REMOVE,
    SELF_START,
    SELF_STOP,
    EXECUTE_COMMAND,
    START_DISTRIBUTION,
    FINISH_DISTRIBUTION,
    SAVE_PART
}
