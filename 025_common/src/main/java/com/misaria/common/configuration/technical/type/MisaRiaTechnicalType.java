/*
 * Two constants with no fields; code that switches on this enum has to handle both.
 */
package com.misaria.common.configuration.technical.type;

/**
 * Kind of technical process; it picks the executor that runs it. DEFAULT only runs the commands
 * of the configuration, NGINX also follows nginx's pid file.
 */
public enum MisaRiaTechnicalType {
    DEFAULT,
    NGINX
}
