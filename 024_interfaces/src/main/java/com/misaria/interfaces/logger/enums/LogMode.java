/*
 * The order of the constants sets their ordinals, from DEBUG 0 up to ERROR 3.
 */
package com.misaria.interfaces.logger.enums;

/**
 * Logging levels, from the most to the least verbose.
 */
public enum LogMode {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
