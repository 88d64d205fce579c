/*
 * Lists the kinds of configuration file a managed process can use, each tied to a lowercase label
 * returned by getName.
 */
package com.misaria.impl.process.manager.configuration.type;

public enum MisaRiaProcessConfigurationFileType {

    NATIVE_YML("native_yml"),
    SERVLET_YML("servlet_yml"),
    NATIVE_JAVA("java"),

    ;

    private String name;

    MisaRiaProcessConfigurationFileType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
