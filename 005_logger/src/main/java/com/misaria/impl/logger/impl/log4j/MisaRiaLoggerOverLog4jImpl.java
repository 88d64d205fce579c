/*
 * Follows the same flow as the Log4j 2 variant but writes through Log4j 1.x: each record is
 * rendered by the external formatter and sent to a Log4j logger named after the calling class.
 * getLogMode differs in one way: when the class's own logger has no level set, it looks one step
 * up to the parent logger. afterLog is inherited and does nothing, so no shutdown happens here.
 */
package com.misaria.impl.logger.impl.log4j;

import com.misaria.impl.logger.base.MisaRiaBaseAbstractLogger;
import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.formatter.impl.external.MisaRiaExternalFormatterImpl;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.interfaces.logger.enums.LogMode;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MisaRiaLoggerOverLog4jImpl extends MisaRiaBaseAbstractLogger {
    private MisaRiaLogFormatter misaRiaLogFormatter = new MisaRiaExternalFormatterImpl();
    private static MisaRiaLoggerOverLog4jImpl instance = new MisaRiaLoggerOverLog4jImpl();

    public static MisaRiaLoggerOverLog4jImpl getInstance() {
        return instance;
    }

    protected MisaRiaLoggerOverLog4jImpl() {
        super();
    }

    @Override
    protected void logByProperWay(MisaRiaLogProperty misaRiaLogProperty, String formattedLogLine) {
        LogMode logMode = misaRiaLogProperty.getLevel();
        // Logger.getLogger returns the same logger for the same name, so this per-call lookup
        // reuses existing loggers.
        Logger logger = Logger.getLogger(misaRiaLogProperty.getSourceClassName());
        switch (logMode) {
            // INFO drops the throwable, and DEBUG is guarded by isDebugEnabled. ERROR and WARN
            // pass the throwable on, whether or not it is null. A LogMode without a case writes
            // nothing.
            case INFO:
                logger.info(formattedLogLine);
                break;
            case DEBUG:
                if (logger.isDebugEnabled()) {
                    logger.debug(formattedLogLine, misaRiaLogProperty.getThrown());
                }
                break;
            case ERROR:
                logger.error(formattedLogLine, misaRiaLogProperty.getThrown());
                break;
            case WARN:
                logger.warn(formattedLogLine, misaRiaLogProperty.getThrown());
                break;
        }
    }

    @Override
    public LogMode getLogMode() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Index 4 names the class two calls above getLogMode's direct caller, since the stack
            // starts with getStackTrace, getLogMode and that caller.
            String className = getClassNameFromStack(stackTraceElements, 4);
            Logger logger = Logger.getLogger(className);
            Level level = logger.getLevel();
            // Only one parent step is taken. If the class logger and its direct parent both lack a
            // level, a level set only higher up, such as on the root, is not seen and the result
            // is INFO.
            if (level == null && logger.getParent() != null) {
                level = logger.getParent().getLevel();
            }
            // Unmatched levels such as TRACE or FATAL, and any exception, end at DEBUG.
            if (level == null) {
                return LogMode.INFO;
            } else if (level.equals(Level.INFO)) {
                return LogMode.INFO;
            } else if (level.equals(Level.DEBUG)) {
                return LogMode.DEBUG;
            } else if (level.equals(Level.WARN)) {
                return LogMode.WARN;
            } else if (level.equals(Level.ERROR)) {
                return LogMode.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LogMode.DEBUG;
    }

    @Override
    protected String format(MisaRiaLogProperty misaRiaLogProperty) {
        return misaRiaLogFormatter.format(misaRiaLogProperty);
    }
}
