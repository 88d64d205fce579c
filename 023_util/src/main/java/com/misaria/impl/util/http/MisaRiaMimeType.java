package com.misaria.impl.util.http;

import java.util.Locale;
import java.util.Properties;

/**
 * A media type such as application/json, with optional parameters. Two mime types are equal when
 * type and subtype match ignoring case; parameters (for example charset) do not count, so
 * "application/json; charset=UTF-8" is accepted as application/json. toString gives the header
 * form, parameters included.
 */
public class MisaRiaMimeType {

    public static final MisaRiaMimeType APPLICATION_JSON = new MisaRiaMimeType("application", "json");
    public static final MisaRiaMimeType APPLICATION_XML = new MisaRiaMimeType("application", "xml");
    public static final MisaRiaMimeType TEXT_HTML = new MisaRiaMimeType("text", "html");
    public static final MisaRiaMimeType TEXT_PLAIN = new MisaRiaMimeType("text", "plain");
    public static final MisaRiaMimeType TEXT_XML = new MisaRiaMimeType("text", "xml");

    private final String type;
    private final String subType;
    private final Properties params;

    public MisaRiaMimeType(String type, String subType) {
        this(type, subType, new Properties());
    }

    public MisaRiaMimeType(String type, String subType, Properties params) {
        if (type == null || subType == null) {
            throw new IllegalArgumentException("type and subtype can not be null");
        }
        this.type = type.trim();
        this.subType = subType.trim();
        this.params = params != null ? params : new Properties();
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public Properties getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MisaRiaMimeType)) {
            return false;
        }
        MisaRiaMimeType other = (MisaRiaMimeType) o;
        return type.equalsIgnoreCase(other.type) && subType.equalsIgnoreCase(other.subType);
    }

    @Override
    public int hashCode() {
        return type.toLowerCase(Locale.ROOT).hashCode() * 31 + subType.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append('/').append(subType);
        for (String name : params.stringPropertyNames()) {
            sb.append("; ").append(name).append('=').append(params.getProperty(name));
        }
        return sb.toString();
    }
}
