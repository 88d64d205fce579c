/*
 * Each constant holds a name string equal to its own constant name, so getName gives the same text
 * as name() for both values.
 */
package com.misaria.interfaces.serialize.type;

/**
 * How an entry point serializes the input it passes to a microservice: DEFAULT passes the
 * serialized input parameter on as it is, SECURE wraps it in an outer input parameter carrying
 * the server name. getName is what the microservice's common serialization type is matched by.
 */
public enum MisaRiaSerializationType {

    DEFAULT("DEFAULT"),
    SECURE("SECURE");

    private final String name;

    MisaRiaSerializationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
