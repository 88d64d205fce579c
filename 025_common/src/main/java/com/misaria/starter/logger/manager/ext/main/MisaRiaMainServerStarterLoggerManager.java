/*
 * Immutable holder that gives the print-stream strategy a fixed type to be found under; it neither
 * opens nor closes streams, so the strategy's owner still closes the shared stream.
 */
package com.misaria.starter.logger.manager.ext.main;

import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;

/**
 * The main server starter's log streams, registered as the singleton
 * "serverStarterLoggerContainer" for the process managers and their keepers.
 */
public class MisaRiaMainServerStarterLoggerManager {

    private final MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy;

    public MisaRiaMainServerStarterLoggerManager(MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy) {
        this.misaRiaMainServerPrintStreamManageStrategy = misaRiaMainServerPrintStreamManageStrategy;
    }

    public MisaRiaMainServerPrintStreamManageStrategy getMisaRiaMainServerPrintStreamManageStrategy() {
        return misaRiaMainServerPrintStreamManageStrategy;
    }
}
