/*
 * Single-constant enum whose getName returns the stored lowercase text native, not the constant
 * name NATIVE. Any lookup by name must use that spelling.
 */
package com.misaria.common.enums.main;

/**
 * Kind of main server, found by its name (MisaRiaMainServerConfigurationUtil.getMainServerType).
 * The main server serves its entry points over native sockets.
 */
public enum MisaRiaCommonMainServerType {

    NATIVE("native");

    private final String name;

    MisaRiaCommonMainServerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
