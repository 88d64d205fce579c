package com.misaria.impl.logger.impl.simple.base;

import com.misaria.impl.logger.base.MisaRiaBaseAbstractLogger;
import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.formatter.impl.simple.MisaRiaSimpleLoggerFormatterImpl;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.interfaces.logger.enums.LogMode;

/**
 * This is the base class for all simple logger implementation. It contains a method to
 * instantiate the formatter which is a simple implementation of formatter
 * {@link MisaRiaSimpleLoggerFormatterImpl}. Once the logger is created with a LogMode, it will
 * write the trace only according to LogMode it is created with.
 * LogMode can be DEBUG, INFO, WARN and ERROR. If the mode is INFO then logger should
 * not write any formatted message which contains DEBUG trace, if the mode is ERROR then
 * logger must not write INFO, DEBUG and WARN message and so on.
 *
 */
public abstract class MisaRiaSimpleAbstractBaseLogger extends MisaRiaBaseAbstractLogger {
    ////////////////////////////////////// Instance Fields Start //////////////////////////////////////
    protected LogMode logModeForLogger;
    protected MisaRiaLogFormatter misaRiaLogFormatter;
    ////////////////////////////////////// Instance Fields End //////////////////////////////////////

    ////////////////////////////////////// Constructor Start //////////////////////////////////////
    protected MisaRiaSimpleAbstractBaseLogger(LogMode logModeForLogger) {
        // The mode is kept as given. It must not be null, because switching on a null enum throws
        // NullPointerException in logByProperWay.
        this.logModeForLogger = logModeForLogger;
        // Each logger gets its own formatter. Subclasses may override format and use a different
        // one.
        misaRiaLogFormatter = new MisaRiaSimpleLoggerFormatterImpl();
    }
    ////////////////////////////////////// Constructor End//////////////////////////////////////

    ////////////////////////////////////// Public Methods Start //////////////////////////////////////

    /**
     * This method writes the final formatted message to the appropriate location.
     * This method dictates the rule to write the formatted message according to
     * given logMode and current message properties. For example current message has
     * LogMode property as ERROR and logger instance is created with mode
     * DEBUG which is lesser than current message logMode, so it should write
     * the message, Similarly, if logger instance is given mode is INFO but
     * message is of mode DEBUG, it means logger should not write this message to
     * output.
     *
     * @param misaRiaLogProperty This contains current message info like class name,
     *                          log mode, thrown exception, message etc
     * @param formattedLogLine  This is the final formatted message.
     */
    @Override
    protected void logByProperWay(MisaRiaLogProperty misaRiaLogProperty, String formattedLogLine) {
        // With the logger in DEBUG mode this value is never read. In the other modes a null
        // message level throws NullPointerException from equals.
        LogMode currentMessageLogMode = misaRiaLogProperty.getLevel();
        // Stays false for any logger mode with no case below, so such a logger writes nothing.
        boolean writeToLog = false;
        // The order is DEBUG < INFO < WARN < ERROR. A message passes when its level is at or above
        // the logger mode. For example, a WARN logger drops an INFO message and writes an ERROR
        // one.
        switch (logModeForLogger) {
            case DEBUG:
                writeToLog = true;
                break;

            case INFO:
                // An INFO logger writes every level except DEBUG.
                if (!currentMessageLogMode.equals(LogMode.DEBUG)) {
                    writeToLog = true;
                }
                break;

            case ERROR:
                // An ERROR logger writes only messages that are not DEBUG, INFO or WARN.
                if (!((currentMessageLogMode.equals(LogMode.DEBUG)) || (currentMessageLogMode.equals(LogMode.INFO)) || (currentMessageLogMode.equals(LogMode.WARN)))) {
                    writeToLog = true;
                }
                break;

            case WARN:
                // A WARN logger writes only messages that are not DEBUG or INFO.
                if (!(currentMessageLogMode.equals(LogMode.DEBUG) || currentMessageLogMode.equals(LogMode.INFO))) {
                    writeToLog = true;
                }
                break;
        }
        if (writeToLog) {
            // Only the destination is left to the subclass. All level filtering has already
            // happened here.
            logByProperWayInternal(formattedLogLine);
        }
    }

    /**
     * This method formats the current log property initially
     * an concrete implementation should provide actual formatting
     * logic according to its specification. If some formatted
     * message is to be logged to a file, then there must be
     * some specification associated with it. somethings like
     * Json or any other file specification.
     *
     * @param misaRiaLogProperty This contains all information of current message
     *                          like class name, level of message, Thrown Exception
     *                          and message itself.
     * @return String This method returns the formatted message.
     */
    @Override
    protected String format(MisaRiaLogProperty misaRiaLogProperty) {
        return misaRiaLogFormatter.format(misaRiaLogProperty);
    }

    /**
     * This method provides the current logger instance mode.
     *
     * @return LogMode This method returns the log mode of current
     * logger instance like INFO, DEBUG etc.
     */
    public LogMode getLogMode() {
        return logModeForLogger;
    }
    ////////////////////////////////////// Public Methods End //////////////////////////////////////

    ////////////////////////////////////// Abstract Methods Start /////////////////////////////////

    /**
     * This method writes the final formatted message to the
     * appropriate location. See details on {@link MisaRiaSimpleAbstractBaseLogger
     * #logByProperWay}.
     *
     * @param formattedMessage This is the final formatted message
     *                         which should be written according to
     *                         logger instance mode and message expected
     *                         priority.
     */
    protected abstract void logByProperWayInternal(String formattedMessage);

    ///////////////////////////////////// Abstract Methods End /////////////////////////////////////
}
