/*
 * Each constant stores a name equal to its own constant name, so getName gives the same text as
 * name(). Matching another enum by that text requires both enums to spell their constants the same
 * way.
 */
package com.misaria.common.enums.serialize;

/**
 * Serialization type of a main-server entry point as the main server passes it to a microservice
 * (matched by getName with interfaces.serialize.type.MisaRiaSerializationType).
 */
public enum MisaRiaCommonSerializationType {

    DEFAULT("DEFAULT"),
    SECURE("SECURE");

    private final String name;

    MisaRiaCommonSerializationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
