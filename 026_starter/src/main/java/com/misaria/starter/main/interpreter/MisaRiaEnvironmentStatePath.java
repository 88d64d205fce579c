/*
 * Walks nested maps one key at a time and gives both information interpreters one shared lookup.
 * The lookup tells a missing key apart from a key that is mapped to null.
 */
package com.misaria.starter.main.interpreter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Finds a part of the monitoring manager's environment state by a path of its map keys, such as
 * "MAIN_SERVER/RUNTIME/memory"; an empty path is the whole state.
 */
final class MisaRiaEnvironmentStatePath {

    /**
     * This is a unique object that callers compare by identity (==), so a stored null still counts
     * as found. Callers must test against this object, not against null.
     */
    static final Object NOT_FOUND = new Object();

    private MisaRiaEnvironmentStatePath() {
    }

    /**
     * Returns the value at the path (null when the state holds null there), or NOT_FOUND. Empty
     * segments are skipped; segments are percent-decoded (a malformed one is NOT_FOUND).
     */
    static Object find(Map<?, ?> state, String path) {
        Object current = state;
        if (path == null) {
            return current;
        }
        // Leading or doubled slashes give empty segments, which are skipped, and split drops
        // trailing ones. So "/MAIN_SERVER//RUNTIME/" walks the same two keys as
        // "MAIN_SERVER/RUNTIME".
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            String key;
            try {
                // The '+' is escaped first because URLDecoder would otherwise turn it into a
                // space. Thus "a+b" stays "a+b", while "a%20b" becomes "a b".
                key = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return NOT_FOUND;
            }
            // A value that is not a map, with segments still left, ends the walk as NOT_FOUND. For
            // example, a number at "memory" followed by "/x" gives NOT_FOUND.
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(key)) {
                return NOT_FOUND;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }
}
