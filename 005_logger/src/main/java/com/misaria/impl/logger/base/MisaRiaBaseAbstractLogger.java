/*
 * Funnels every info, debug, warn, error and log overload into one doLog call. doLog builds a
 * MisaRiaLogProperty from the message text, the session and request ids of the current service
 * context, the calling class, method and line found on the thread's stack, the thread id and any
 * throwable. Subclasses supply format, which turns that property into a line, and logByProperWay,
 * which writes it. doLog always calls them in that order. Overloads without an identifier pass 0
 * as the message id.
 */
package com.misaria.impl.logger.base;

import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.File;

public abstract class MisaRiaBaseAbstractLogger implements MisaRiaLogger {
    protected static final String SYSTEM_FILE_SEP = File.separator;

    protected MisaRiaBaseAbstractLogger() {
    }

    /**
     * Both hooks do nothing here and doLog never calls them. Callers invoke them directly, and
     * subclasses may override them.
     */
    @Override
    public void beforeLog() {

    }

    @Override
    public void afterLog() {

    }

    /**
     * The overloads differ only in which of identifier, parameters and throwable they fill, and
     * the missing ones reach doLog as 0 or null. Each must call doLog directly, because doLog
     * reads its caller from a fixed stack depth and an extra call in between would shift it.
     */
    @Override
    public void log(com.misaria.interfaces.logger.enums.LogMode logMode, Object message) {
        doLog(0, logMode, message, null, null);
    }

    @Override
    public void log(com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Object[] messageParams) {
        doLog(0, logMode, message, messageParams, null);
    }

    @Override
    public void log(com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Throwable th) {
        doLog(0, logMode, message, null, th);
    }

    @Override
    public void log(com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Object[] messageParams, Throwable th) {
        doLog(0, logMode, message, messageParams, th);
    }

    @Override
    public void log(int messageIdentifier, com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Object[] messageParams) {
        doLog(messageIdentifier, logMode, message, messageParams, null);
    }

    @Override
    public void log(int messageIdentifier, com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Throwable th) {
        doLog(messageIdentifier, logMode, message, null, th);
    }

    @Override
    public void log(int messageIdentifier, com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Object[] messageParams, Throwable th) {
        doLog(messageIdentifier, logMode, message, messageParams, th);
    }

    /**
     * The level shortcuts fix the LogMode and use message id 0.
     */
    @Override
    public void info(Object message) {
        doLog(0, LogMode.INFO, message, null, null);
    }

    @Override
    public void info(Object message, Object[] messageParams) {
        doLog(0, LogMode.INFO, message, messageParams, null);
    }

    @Override
    public void info(Object message, Throwable th) {
        doLog(0, LogMode.INFO, message, null, th);
    }

    @Override
    public void info(Object message, Object[] messageParams, Throwable th) {
        doLog(0, LogMode.INFO, message, messageParams, th);
    }

    @Override
    public void debug(Object message) {
        doLog(0, LogMode.DEBUG, message, null, null);
    }

    @Override
    public void debug(Object message, Object[] messageParams) {
        doLog(0, LogMode.DEBUG, message, messageParams, null);
    }

    @Override
    public void debug(Object message, Throwable th) {
        doLog(0, LogMode.DEBUG, message, null, th);
    }

    @Override
    public void debug(Object message, Object[] messageParams, Throwable th) {
        doLog(0, LogMode.DEBUG, message, messageParams, th);
    }

    @Override
    public void error(Object message) {
        doLog(0, LogMode.ERROR, message, null, null);
    }

    @Override
    public void error(Object message, Object[] messageParams) {
        doLog(0, LogMode.ERROR, message, messageParams, null);
    }

    @Override
    public void error(Object message, Throwable th) {
        doLog(0, LogMode.ERROR, message, null, th);
    }

    @Override
    public void error(Object message, Object[] messageParams, Throwable th) {
        doLog(0, LogMode.ERROR, message, messageParams, th);
    }

    @Override
    public void warn(Object message) {
        doLog(0, LogMode.WARN, message, null, null);
    }

    @Override
    public void warn(Object message, Object[] messageParams) {
        doLog(0, LogMode.WARN, message, messageParams, null);
    }

    @Override
    public void warn(Object message, Throwable th) {
        doLog(0, LogMode.WARN, message, null, th);
    }

    @Override
    public void warn(Object message, Object[] messageParams, Throwable th) {
        doLog(0, LogMode.WARN, message, messageParams, th);
    }

    /**
     * Although declared last, this overload keeps the same rule: exactly one frame between the
     * caller and doLog.
     */
    @Override
    public void log(int messageIdentifier, LogMode logMode, Object message) {
        doLog(messageIdentifier, logMode, message, null, null);
    }

    private void doLog(int messageIdentifier, com.misaria.interfaces.logger.enums.LogMode logMode, Object message, Object[] messageParams, Throwable th) {
        String targetMessage = "";
        // A null message becomes the text "null" instead of failing, so a property always carries
        // a non-null message.
        if (message == null) {
            targetMessage = "null";
        } else {
            targetMessage = message.toString();
        }

        // Parameters are applied only when the array is non-null, so a message passed without
        // parameters is kept as is; an empty array still goes through MisaRiaUtil.
        if (messageParams != null) {
            targetMessage = MisaRiaUtil.getFormattedMessage(targetMessage, messageParams);
        }

        MisaRiaLogProperty property = new MisaRiaLogProperty(logMode, targetMessage);
        // Session and request ids stay unset when there is no service context or it holds no input
        // parameter; both formatters print those fields only when they are non-null.
        MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
        if (misaRiaServiceContext != null) {
            MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();
            if (misaRiaInputParameter != null) {
                property.setSessionId(misaRiaInputParameter.getSessionId());
                property.setRequestId(misaRiaInputParameter.getRequestId());
            }
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String methodName = getMethodNameFromStack(stackTraceElements, 3);
        String className = getClassNameFromStack(stackTraceElements, 3);
        int lineNumber = getLineNumberFromStack(stackTraceElements, 3);
        property.setMessageId(messageIdentifier);
        property.setLineNumber(lineNumber);
        property.setThrown(th);
        property.setSourceClassName(className);
        property.setSourceMethodName(methodName);
        property.setThreadId(Thread.currentThread().getId());
        // format must run first because logByProperWay receives the finished line together with
        // the property.
        String logLine = format(property);
        logByProperWay(property, logLine);
    }

    /**
     * Each of these helpers catches any failure, such as a stack shorter than idx+1 frames, prints
     * it and returns a fixed placeholder, so the stack lookup never throws into the caller; the
     * line helper's placeholder is -1.
     */
    protected String getMethodNameFromStack(StackTraceElement[] stackTraceElements, int idx) {
        try {
            return stackTraceElements[idx].getMethodName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "method name is not allowed at this time";
    }

    protected String getClassNameFromStack(StackTraceElement[] stackTraceElements, int idx) {
        try {
            return stackTraceElements[idx].getClassName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "class name is not allowed at this time";
    }

    protected int getLineNumberFromStack(StackTraceElement[] stackTraceElements, int idx) {
        try {
            return stackTraceElements[idx].getLineNumber();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Receives the property, for level, class and throwable, together with the line that format
     * produced.
     */
    protected abstract void logByProperWay(MisaRiaLogProperty property, String logLine);

    /**
     * Renders the filled property as text; doLog calls it once per log call.
     */
    protected abstract String format(MisaRiaLogProperty misaRiaLogProperty);
}
