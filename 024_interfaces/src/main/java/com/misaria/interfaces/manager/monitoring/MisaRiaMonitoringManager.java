/*
 * Contract for the monitoring component. start and stop write progress to the given stream and
 * report failure through MisaRiaMonitoringManagerException. Between those calls,
 * getAllEnvironmentState hands out the current snapshot.
 */
package com.misaria.interfaces.manager.monitoring;

import com.misaria.interfaces.manager.monitoring.exception.MisaRiaMonitoringManagerException;

import java.io.PrintStream;

/**
 * The main server's monitoring: a periodically refreshed snapshot of the whole environment (OS,
 * main server, microservices, technical processes), optionally exposed over JMX.
 */
public interface MisaRiaMonitoringManager {

    /**
     * The caller supplies the stream, so the same manager can report to a console or to a log.
     */
    void start(PrintStream printStream) throws MisaRiaMonitoringManagerException;

    void stop(PrintStream printStream) throws MisaRiaMonitoringManagerException;

    /**
     * The latest snapshot, a Map of nested maps keyed by section name (OS, MAIN_SERVER,
     * MICROSERVICES, TECH_MICROSERVICES), or a map with the single key ERROR after a failed refresh.
     */
    <T> T getAllEnvironmentState();
}
