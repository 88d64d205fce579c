package com.misaria.impl.logger.impl.slf4j;

import com.misaria.impl.logger.base.MisaRiaBaseAbstractLogger;
import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.formatter.impl.external.MisaRiaExternalFormatterImpl;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.interfaces.logger.enums.LogMode;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the slf4j implementation of the logger, it hands the formatted messages over
 * to slf4j. It is a singleton instance.
 */
public class MisaRiaLoggerOverSLF4JImpl extends MisaRiaBaseAbstractLogger {
    private final MisaRiaLogFormatter misaRiaLogFormatter;

    /**
     * Created once at class load and never replaced. All callers share one formatter.
     */
    private static final MisaRiaLoggerOverSLF4JImpl instance;

    static {
        instance = new MisaRiaLoggerOverSLF4JImpl();
    }

    public static MisaRiaLoggerOverSLF4JImpl getInstance() {
        return instance;
    }

    protected MisaRiaLoggerOverSLF4JImpl() {
        misaRiaLogFormatter = new MisaRiaExternalFormatterImpl();
    }

    /**
     * This method writes the final formatted message to the
     * appropriate location. See details on {@link com.misaria.impl.logger.base.MisaRiaBaseAbstractLogger
     * #logByProperWay}. It doesn't write the formatted message instead of this it hands over the
     * final formatted message to the underlying logger implementation by passing
     * appropriate parameters and methods of logger based on LogMode.
     *
     * @param misaRiaLogProperty This is the current message property object which
     *                          contains current message LogMode, exception, caller class name,
     *                          message etc.
     * @param logLine           This is the formatted message by formatter.
     */
    @Override
    protected void logByProperWay(MisaRiaLogProperty misaRiaLogProperty, String logLine) {
        LogMode logMode = misaRiaLogProperty.getLevel();
        // The slf4j logger is looked up per message by source class name. Per-class slf4j
        // configuration therefore decides what is finally written.
        Logger logger = LoggerFactory.getLogger(misaRiaLogProperty.getSourceClassName());
        // A null level throws NullPointerException. A level other than these four is dropped
        // without output.
        switch (logMode) {
            case INFO:
                // INFO messages are passed without the thrown exception. The other levels pass it
                // on.
                logger.info(logLine);
                break;
            case DEBUG:
                // Only DEBUG is guarded here. The other levels rely on slf4j's own level check.
                if (logger.isDebugEnabled()) {
                    logger.debug(logLine, misaRiaLogProperty.getThrown());
                }
                break;
            case ERROR:
                logger.error(logLine, misaRiaLogProperty.getThrown());
                break;
            case WARN:
                logger.warn(logLine, misaRiaLogProperty.getThrown());
                break;
        }
    }

    /**
     * This method provides the current logger instance mode.
     * This method uses the current thread stack trace and tries to get the mode of logger
     * accessed from the calling class name, it only returns DEBUG, WARN, INFO
     * and ERROR mode, It doesn't support TRACE or any other mode.
     *
     * @return LogMode This method returns the log mode of current
     * logger instance like INFO, DEBUG etc.
     */
    public LogMode getLogMode() {
        LogMode logMode = null;
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // The depth 4 is tied to the call chain that leads here. Adding or removing a wrapper
            // between the caller and this method changes which class's logger is queried.
            String className = getClassNameFromStack(stackTraceElements, 4);
            Logger logger = LoggerFactory.getLogger(className);
            // checked from the most verbose level to the least verbose one
            if (logger.isDebugEnabled()) {
                logMode = LogMode.DEBUG;
            } else if (logger.isInfoEnabled()) {
                logMode = LogMode.INFO;
            } else if (logger.isWarnEnabled()) {
                logMode = LogMode.WARN;
            } else if (logger.isErrorEnabled()) {
                logMode = LogMode.ERROR;
            } else {
                // If no level is enabled, DEBUG is returned rather than null.
                logMode = LogMode.DEBUG;
            }
        } catch (Exception ex) {
            // Any failure is printed to standard error and reported as DEBUG, so the caller always
            // gets a non-null mode.
            ex.printStackTrace();
            logMode = LogMode.DEBUG;
        }
        return logMode;
    }

    /**
     * This method supplies the formatted message according to its formatter type.
     *
     * @param misaRiaLogProperty This contains current message logging parameters like caller class name, message, Thrown Exception,
     *                          logMode of current message
     * @return String This method returns formatted message according to formatter type.
     */
    @Override
    protected String format(MisaRiaLogProperty misaRiaLogProperty) {
        return misaRiaLogFormatter.format(misaRiaLogProperty);
    }

    /**
     * This method is hook method which can be invoked for some extra post
     * logging activity. It tries to stop the underlying logger factory by
     * invoking its stop, close or shutdown method, whichever is found first.
     */
    @Override
    public void afterLog() {
        // The inherited hook runs before the factory is shut down.
        super.afterLog();
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        Class<?> clazz = factory.getClass();

        // Only public no-arg methods are found. The names are tried in the order stop, close,
        // shutdown, and the first that succeeds ends the search.
        try {
            clazz.getMethod("stop").invoke(factory);
            return;
        } catch (ReflectiveOperationException ignore) {  }

        try {
            clazz.getMethod("close").invoke(factory);
            return;
        } catch (ReflectiveOperationException ignore) {  }

        try {
            clazz.getMethod("shutdown").invoke(factory);
        } catch (ReflectiveOperationException ignore) {  }
    }
}
