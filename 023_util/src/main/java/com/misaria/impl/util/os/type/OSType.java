package com.misaria.impl.util.os.type;

/**
 * Operating system families the platform runs on. The name is the OS sub-folder of a technical
 * process (technical/&lt;process&gt;/&lt;name&gt;/configuration.yml).
 */
public enum OSType {

    LINUX("linux"),
    WINDOWS("windows");

    private final String name;

    OSType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
