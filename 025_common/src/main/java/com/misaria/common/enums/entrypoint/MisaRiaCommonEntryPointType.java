/*
 * getName returns name(), so the string always equals the declared constant name; renaming a
 * constant changes it.
 */
package com.misaria.common.enums.entrypoint;

/**
 * Kinds of entry point as sent to monitoring clients. The names are the same as those of
 * MisaRiaEntryPointType, to which this is matched by getName.
 */
public enum MisaRiaCommonEntryPointType {

    JLRMC,
    QUEUE,
    TRANSMISSION;

    public String getName() {
        return name();
    }
}
