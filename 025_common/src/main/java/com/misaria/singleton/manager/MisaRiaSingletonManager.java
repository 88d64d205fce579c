/*
 * Two static concurrent maps form a process-wide lookup table, one keyed by name and one by the
 * exact Class object. Registration overwrites any earlier entry under the same key, and lookups
 * never throw, returning null for a null or unknown key.
 */
package com.misaria.singleton.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the objects a process shares (command interpreters, notifier managers, the starter
 * logger manager, ...). The starters register them; the parts look them up by name or by the
 * class they were registered under, and get null for anything not registered.
 */
public final class MisaRiaSingletonManager {

    private static final Map<String, Object> INSTANCE_OBJECTS_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Keyed by the exact class given at registration; a lookup with a superclass or interface of
     * the object finds nothing.
     */
    private static final Map<Class<?>, Object> INSTANCE_OBJECTS_BY_CLASS = new ConcurrentHashMap<>();

    private MisaRiaSingletonManager() {
    }

    /**
     * Registers, or replaces, the object known under this name.
     */
    public static void registerInstanceObjectByName(String name, Object instanceObject) {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException; this check
        // turns that into a clearer error.
        if (name == null || instanceObject == null) {
            throw new IllegalArgumentException("name and instance object must not be null");
        }
        INSTANCE_OBJECTS_BY_NAME.put(name, instanceObject);
    }

    /**
     * Registers, or replaces, the object looked up with this class; it must be an instance of it.
     */
    public static <T> void registerInstanceObjectByClass(Class<T> clazz, T instanceObject) {
        if (clazz == null || instanceObject == null) {
            throw new IllegalArgumentException("class and instance object must not be null");
        }
        // Needed because a raw or unchecked call can pass an object of another type despite the
        // generic signature.
        if (!clazz.isInstance(instanceObject)) {
            throw new IllegalArgumentException("object of class " + instanceObject.getClass().getName()
                    + " is not an instance of " + clazz.getName());
        }
        INSTANCE_OBJECTS_BY_CLASS.put(clazz, instanceObject);
    }

    public static Object getInstanceObjectByName(String name) {
        // The null guard matters because ConcurrentHashMap.get(null) throws.
        return name == null ? null : INSTANCE_OBJECTS_BY_NAME.get(name);
    }

    public static Object getInstanceObjectByClass(Class<?> clazz) {
        return clazz == null ? null : INSTANCE_OBJECTS_BY_CLASS.get(clazz);
    }
}
