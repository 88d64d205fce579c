/*
 * Holds one process-wide MisaRiaLogger in a static field. Package code sets it through
 * getInstance().init(...), and any caller reads it with getLogger(), which returns null until init
 * has run.
 */
package com.misaria.impl.logger;

import com.misaria.interfaces.logger.MisaRiaLogger;

public class MisaRiaLoggerContainer {
    private static MisaRiaLogger misaRiaLogger = null;
    private static MisaRiaLoggerContainer instance = new MisaRiaLoggerContainer();

    static MisaRiaLoggerContainer getInstance() {
        return instance;
    }

    void init(MisaRiaLogger misaRiaLogger) {
        MisaRiaLoggerContainer.misaRiaLogger = misaRiaLogger;
    }

    public static MisaRiaLogger getLogger() {
        return misaRiaLogger;
    }
}
