/*
 * Logging contract in two layers: the log overloads take an explicit LogMode, optionally after an
 * int message identifier, while info, debug, error and warn fix the level in their names. Each
 * shape exists with and without format parameters and with and without a throwable, which gives
 * four forms per entry.
 */
package com.misaria.interfaces.logger;

import com.misaria.interfaces.logger.enums.LogMode;

/**
 * Logger used by every part of the platform. Message parameters are applied to the message
 * with String.format rules.
 */
public interface MisaRiaLogger {

    /**
     * The level the logger is set to, as one LogMode constant.
     */
    LogMode getLogMode();

    void beforeLog();

    void afterLog();

    void log(int messageIdentifier, LogMode logMode, Object message);

    /**
     * Example: message "%s took %d ms" with messageParams {"start", 12} is logged as "start took
     * 12 ms".
     */
    void log(int messageIdentifier, LogMode logMode, Object message, Object[] messageParams);

    /**
     * The throwable is passed separately from messageParams, so it is never used as a format
     * argument.
     */
    void log(int messageIdentifier, LogMode logMode, Object message, Throwable th);

    void log(int messageIdentifier, LogMode logMode, Object message, Object[] messageParams, Throwable th);

    void log(LogMode logMode, Object message);

    void log(LogMode logMode, Object message, Object[] messageParams);

    void log(LogMode logMode, Object message, Throwable th);

    void log(LogMode logMode, Object message, Object[] messageParams, Throwable th);

    void info(Object message);

    void info(Object message, Object[] messageParams);

    void info(Object message, Throwable th);

    void info(Object message, Object[] messageParams, Throwable th);

    void debug(Object message);

    void debug(Object message, Object[] messageParams);

    void debug(Object message, Throwable th);

    void debug(Object message, Object[] messageParams, Throwable th);

    void error(Object message);

    void error(Object message, Object[] messageParams);

    void error(Object message, Throwable th);

    void error(Object message, Object[] messageParams, Throwable th);

    void warn(Object message);

    void warn(Object message, Object[] messageParams);

    void warn(Object message, Throwable th);

    void warn(Object message, Object[] messageParams, Throwable th);
}
