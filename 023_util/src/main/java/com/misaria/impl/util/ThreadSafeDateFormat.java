/*
 * SimpleDateFormat keeps mutable state while formatting, so each thread keeps its own
 * pattern-to-formatter map and no instance is ever shared between threads.
 */
package com.misaria.impl.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats dates with one SimpleDateFormat per pattern and thread.
 */
public final class ThreadSafeDateFormat {

    private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS = ThreadLocal.withInitial(HashMap::new);

    private ThreadSafeDateFormat() {
    }

    public static String format(Date date, String pattern) {
        // A formatter is created on a thread's first use of a pattern and reused after that.
        return FORMATS.get().computeIfAbsent(pattern, SimpleDateFormat::new).format(date);
    }
}
