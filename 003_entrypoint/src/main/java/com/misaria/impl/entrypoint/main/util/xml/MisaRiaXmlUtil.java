/*
 * Escapes strings for XML text and attribute values produced by the HTTP converters.
 */
package com.misaria.impl.entrypoint.main.util.xml;

/**
 * XML helpers of the HTTP converters.
 */
public final class MisaRiaXmlUtil {

    private MisaRiaXmlUtil() {
    }

    /**
     * Escapes text for use as XML element content or attribute value: the five predefined
     * entities are written as references, and control characters that XML 1.0 cannot carry
     * (all below 0x20 except tab, line feed and carriage return) are left out. Null gives the
     * empty string.
     */
    public static String escapeString(String value) {
        if (value == null) {
            return "";
        }
        // Sixteen spare characters absorb a few entity references before the builder grows.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    // Dropped characters vanish without any replacement, so the text "a", 0x0B,
                    // "b" comes out as "ab". Every character from 0x20 up is copied unchanged.
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
