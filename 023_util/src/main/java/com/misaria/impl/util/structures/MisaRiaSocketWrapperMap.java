/*
 * A ConcurrentHashMap with a fixed name set at construction. The name is used only by getName and
 * by a toString that reports the name and the current size.
 */
package com.misaria.impl.util.structures;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map that carries a name, so the socket container can tell its two maps apart.
 * toString gives the name and size only, not every entry.
 */
public class MisaRiaSocketWrapperMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * initialCapacity goes straight to ConcurrentHashMap as a sizing hint, and a negative value
     * makes that constructor throw.
     */
    public MisaRiaSocketWrapperMap(String name, int initialCapacity) {
        super(initialCapacity);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MisaRiaSocketWrapperMap[name=" + name + ", size=" + size() + "]";
    }
}
