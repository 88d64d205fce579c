/*
 * Null-object logger: every logging call and both hooks do nothing, and getLogMode always answers
 * INFO, so code can hold this logger instead of a null reference. A single shared instance is
 * created at class load and handed out by getInstance.
 */
package com.misaria.impl.logger.impl.empty;

import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

public class MisaRiaEmptyLoggerImpl implements MisaRiaLogger {
    /**
     * The instance is created eagerly during class initialisation, so getInstance never returns
     * null.
     */
    private static MisaRiaEmptyLoggerImpl instance = new MisaRiaEmptyLoggerImpl();

    /**
     * This is a fixed answer; no configuration or stack is read.
     */
    @Override
    public LogMode getLogMode() {
        return LogMode.INFO;
    }

    public static MisaRiaEmptyLoggerImpl getInstance() {
        return instance;
    }

    /**
     * The constructor is protected rather than private, so subclasses can still be made even
     * though getInstance hands out the shared instance.
     */
    protected MisaRiaEmptyLoggerImpl() {

    }

    @Override
    public void beforeLog() {

    }

    @Override
    public void afterLog() {

    }

    /**
     * This and all later overloads ignore their arguments, including any throwable. They neither
     * format the message nor read the stack, so a call costs nothing beyond the call itself.
     */
    @Override
    public void log(int messageIdentifier, LogMode logMode, Object message) {

    }

    @Override
    public void log(int messageIdentifier, LogMode logMode, Object message, Object[] messageParams) {

    }

    @Override
    public void log(int messageIdentifier, LogMode logMode, Object message, Throwable th) {

    }

    @Override
    public void log(int messageIdentifier, LogMode logMode, Object message, Object[] messageParams, Throwable th) {

    }

    @Override
    public void log(LogMode logMode, Object message) {

    }

    @Override
    public void log(LogMode logMode, Object message, Object[] messageParams) {

    }

    @Override
    public void log(LogMode logMode, Object message, Throwable th) {

    }

    @Override
    public void log(LogMode logMode, Object message, Object[] messageParams, Throwable th) {

    }

    @Override
    public void info(Object message) {

    }

    @Override
    public void info(Object message, Object[] messageParams) {

    }

    @Override
    public void info(Object message, Throwable th) {

    }

    @Override
    public void info(Object message, Object[] messageParams, Throwable th) {

    }

    @Override
    public void debug(Object message) {

    }

    @Override
    public void debug(Object message, Object[] messageParams) {

    }

    @Override
    public void debug(Object message, Throwable th) {

    }

    @Override
    public void debug(Object message, Object[] messageParams, Throwable th) {

    }

    @Override
    public void error(Object message) {

    }

    @Override
    public void error(Object message, Object[] messageParams) {

    }

    @Override
    public void error(Object message, Throwable th) {

    }

    @Override
    public void error(Object message, Object[] messageParams, Throwable th) {

    }

    @Override
    public void warn(Object message) {

    }

    @Override
    public void warn(Object message, Object[] messageParams) {

    }

    @Override
    public void warn(Object message, Throwable th) {

    }

    @Override
    public void warn(Object message, Object[] messageParams, Throwable th) {

    }
}
