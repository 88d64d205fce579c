/*
 * Three fixed kinds of entry point, each with a name string used for matching.
 */
package com.misaria.interfaces.entrypoint.type;

/**
 * Kind of an entry point, reported by the entry point and by the native server that runs it.
 * getName is what the monitoring matches against its own entry point types.
 */
public enum MisaRiaEntryPointType {

    JLRMC,
    QUEUE,
    TRANSMISSION;

    public String getName() {
        // Same as name(), so renaming a constant changes what the matching sees.
        return name();
    }
}
