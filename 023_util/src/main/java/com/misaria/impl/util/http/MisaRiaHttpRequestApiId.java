package com.misaria.impl.util.http;

/**
 * Values of the X-JLNS-API-Id request header: RMC (remote method call) and ROA (remote object
 * action).
 */
public enum MisaRiaHttpRequestApiId {
    RMC,
    ROA;

    /**
     * The valid header values, comma separated, for error messages.
     */
    public static String validValues() {
        StringBuilder sb = new StringBuilder();
        for (MisaRiaHttpRequestApiId apiId : values()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(apiId.name());
        }
        return sb.toString();
    }
}
