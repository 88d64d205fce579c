package com.misaria.impl.logger.impl.simple.stdout;

import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.formatter.impl.simple.MisaRiaSimpleLoggerFormatterImpl;
import com.misaria.impl.logger.impl.simple.base.MisaRiaSimpleAbstractBaseLogger;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.interfaces.logger.enums.LogMode;

/**
 * This is the System.out implementation of MisaRiaSimpleAbstractBaseLogger, it writes the final
 * formatted message to the System.out location. This is singleton class.
 */
public class MisaRiaSimpleSystemOutLoggerImpl extends MisaRiaSimpleAbstractBaseLogger {
    ///////////////////////////////////// Instance Fields Start /////////////////////////////////////
    private MisaRiaLogFormatter formatter;
    /**
     * Not final, because initializeWithLogMode replaces it. A reference taken earlier from
     * getInstance keeps the old instance and its mode.
     */
    private static MisaRiaSimpleSystemOutLoggerImpl instance;
    ///////////////////////////////////// Instance Fields End /////////////////////////////////////

    ///////////////////////////////////// Static Block Start /////////////////////////////////////
    static {
        // The default instance is created when the class loads, with INFO mode from the no-arg
        // constructor.
        instance = new MisaRiaSimpleSystemOutLoggerImpl();
    }
    ///////////////////////////////////// Static Block End /////////////////////////////////////

    ///////////////////////////////////// Constructor Start /////////////////////////////////////

    public static void initializeWithLogMode(LogMode logMode) {
        if (instance != null) {
            // The old instance runs its post-logging hook before it is dropped.
            instance.afterLog();
        }
        // The new mode applies only to callers that fetch the instance after this point.
        instance = new MisaRiaSimpleSystemOutLoggerImpl(logMode);
    }

    protected MisaRiaSimpleSystemOutLoggerImpl() {
        this(LogMode.INFO);
    }

    protected MisaRiaSimpleSystemOutLoggerImpl(LogMode logModeForLogger) {
        super(logModeForLogger);
        // This formatter is separate from the inherited one. The format override below uses only
        // this one.
        formatter = new MisaRiaSimpleLoggerFormatterImpl();
    }

    ///////////////////////////////////// Constructor End /////////////////////////////////////

    ///////////////////////////////////// Public Methods Start /////////////////////////////////////
    public static MisaRiaSimpleSystemOutLoggerImpl getInstance() {
        return instance;
    }
    ///////////////////////////////////// Public Methods End /////////////////////////////////////

    ///////////////////////////////////// Override Methods Start /////////////////////////////////////

    /**
     * This method writes the final formatted message to the
     * appropriate location. See details on {@link MisaRiaSimpleAbstractBaseLogger
     * #logByProperWay}. It writes the formatted message instead to the
     * System.out location.
     *
     * @param formattedMessage This is the final formatted message
     *                         which should be written to System.out
     *                         location according the logger instance
     *                         level along with message priority mode.
     */
    @Override
    protected void logByProperWayInternal(String formattedMessage) {
        // Each message is written as its own line on standard output, with no level filtering
        // here.
        System.out.println(formattedMessage);
    }

    @Override
    protected String format(MisaRiaLogProperty misaRiaLogProperty) {
        return formatter.format(misaRiaLogProperty);
    }
    ///////////////////////////////////// Override Methods End //////////////////////////////////////
}
