/*
 * Escapes strings placed into JSON string literals by the HTTP converters.
 */
package com.misaria.impl.entrypoint.main.util.json;

/**
 * JSON helpers of the HTTP converters.
 */
public final class MisaRiaJsonUtil {

    private MisaRiaJsonUtil() {
    }

    /**
     * Escapes text for use inside a JSON string literal (the quotes are not added): quote,
     * backslash and control characters. Null gives the empty string.
     */
    public static String escapeString(String value) {
        if (value == null) {
            return "";
        }
        // The sixteen spare characters leave room for a few escapes before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
