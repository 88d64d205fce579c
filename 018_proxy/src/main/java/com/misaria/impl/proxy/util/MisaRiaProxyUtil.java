/*
 * Static helper that turns a text of names into a list.
 */
package com.misaria.impl.proxy.util;

import java.util.LinkedList;
import java.util.List;

public final class MisaRiaProxyUtil {

    private MisaRiaProxyUtil() {
    }

    /**
     * Splits consecutive names, separated by commas or white space, into a list; a null text
     * gives an empty list.
     */
    public static List<String> getListFromString(String names) {
        List<String> result = new LinkedList<String>();
        if (names != null) {
            // The split leaves an empty first element when the text starts with a separator;
            // example: " a, b  c" splits into "", "a", "b", "c", and the empty one is skipped.
            for (String name : names.split("[,\\s]+")) {
                if (!name.isEmpty()) {
                    result.add(name);
                }
            }
        }
        return result;
    }
}
