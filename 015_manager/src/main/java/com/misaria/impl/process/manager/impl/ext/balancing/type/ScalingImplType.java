/*
 * Pairs five scaling kinds with the lowercase text returned by getName; the whole type is marked
 * deprecated.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.type;

@Deprecated
public enum ScalingImplType {

    EMPTY("empty"),

    PRIVATE("private"),

    AMAZON_WEB_SERVICES("amazon_web_services"),

    GOOGLE_APP_ENGINE("google_app_engine"),

    MICROSOFT_AZURE("microsoft_azure");

    private String name;

    ScalingImplType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
