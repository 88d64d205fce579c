/*
 * getName returns name(), so the keys are exactly FREE and TOTAL.
 */
package com.misaria.common.enums.memory;

/**
 * Kinds of OS memory figure reported by monitoring; getName is the key the figure is stored under.
 */
public enum MisaRiaMemoryType {

    FREE,
    TOTAL;

    public String getName() {
        return name();
    }
}
