/*
 * Contract of the main server's process manager, in four groups. The lifecycle calls are start,
 * stop and releaseAllLocks. The operations on microservices each return a
 * MisaRiaOperationOnMicroserviceSummary and report progress to a PrintStream. Distribution of a
 * zipped microservice takes three steps (start, save parts, finish) tied together by sessionId and
 * microservice name. The traffic side (execute, doProcess and the JLRMC and queue communication
 * handlers) serves the main server's entry points, and the remaining queries expose states,
 * configurations and the load-balancer repository.
 */
package com.misaria.interfaces.manager.microserviceprocess;

import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.entrypoint.converter.MisaRiaOutputConverter;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;

import java.io.PrintStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main server's manager of microservice processes: it starts, restarts, stops and removes the
 * microservice JVMs, takes in distributed microservices, keeps their states and activation flags,
 * and relays the client traffic of the main server's entry points to them.
 */
public interface MisaRiaMicroserviceProcessManager {

    /**
     * start and stop take a PrintStream for their progress text, as most methods here do, and fail
     * with MisaRiaProcessManagerException.
     */
    void start(PrintStream printStream) throws MisaRiaProcessManagerException;

    void stop(PrintStream printStream) throws MisaRiaProcessManagerException;

    void releaseAllLocks(PrintStream printStream);

    /**
     * Ties the JVM settings to the microservice name; getJVMProcessConfiguration looks them up by
     * the same name.
     */
    void addProcessConfiguration(String microserviceName, MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration, PrintStream printStream);

    /**
     * Throws if a microservice is configured on the given port of a main server's own server.
     */
    void checkMainServersPortsConfiguration(int port) throws MisaRiaProcessManagerException;

    /**
     * Throws if two microservices are configured on the same port.
     */
    void checkMicroservicesPortsConfiguration(PrintStream printStream) throws MisaRiaProcessManagerException;

    /**
     * This and the following operations declare no checked exception, so their outcome is read
     * from the returned summary.
     */
    MisaRiaOperationOnMicroserviceSummary startAllNewProcesses(PrintStream printStream);

    /**
     * The ByNames forms take names as varargs, so one call can act on several microservices; the
     * All forms take no names.
     */
    MisaRiaOperationOnMicroserviceSummary startNewProcessesByNames(PrintStream printStream, String... names);

    MisaRiaOperationOnMicroserviceSummary restartAllProcesses(PrintStream printStream);

    MisaRiaOperationOnMicroserviceSummary restartProcessesByNames(PrintStream printStream, String... names);

    MisaRiaOperationOnMicroserviceSummary stopProcessesByNames(PrintStream printStream, String... names);

    /**
     * The only stop form with a logError flag; the forced and by-name stops do not take one.
     */
    MisaRiaOperationOnMicroserviceSummary stopAllProcesses(boolean logError, PrintStream printStream);

    MisaRiaOperationOnMicroserviceSummary stopForceAllProcesses(PrintStream printStream);

    MisaRiaOperationOnMicroserviceSummary stopForceProcessesByNames(PrintStream printStream, String... names);

    MisaRiaOperationOnMicroserviceSummary removeProcessesByNames(PrintStream printStream, String... names);

    MisaRiaOperationOnMicroserviceSummary removeAllProcesses(PrintStream printStream);

    /**
     * First step of a distribution: makes room for the zip of fileSize bytes sent in parts.
     */
    MisaRiaOperationOnMicroserviceSummary startProcessDistribution(String sessionId, Long fileSize, String microserviceName, PrintStream printStream);

    /**
     * Middle step, called once per part: sessionId and microserviceName must match those given to
     * startProcessDistribution, and partNumber says which part data is.
     */
    MisaRiaOperationOnMicroserviceSummary savePartZipFileForProcessDistribution(String sessionId, String microserviceName, Integer partNumber, byte[] data, PrintStream printStream);

    /**
     * Last step of a distribution: unzips the received file as the microservice's new content.
     */
    MisaRiaOperationOnMicroserviceSummary finishProcessDistribution(String sessionId, String microserviceName, PrintStream printStream);

    Map<String, MisaRiaMicroserviceStateDetail> getMisaRiaProcessInformationDetailMap();

    /**
     * The activation flag is kept apart from the running state: deactivating returns a summary,
     * and isActivatedMicroservice reads the flag back.
     */
    MisaRiaOperationOnMicroserviceSummary setDeactivatedMicroservice(String microserviceName);

    MisaRiaOperationOnMicroserviceSummary setActivatedMicroservice(String microserviceName);

    boolean isActivatedMicroservice(String microserviceName);

    /**
     * Sets the flag on every microservice at once and returns no summary.
     */
    void setActivatedAllMicroservices();

    /**
     * Raw bytes both ways: the serialized input parameter goes in and the microservice's
     * serialized answer comes out; failing to get an answer raises the checked exception.
     */
    byte[] execute(String microserviceName, byte[] misaRiaInputParameterAsByteArray) throws MisaRiaProcessManagerException;

    void printRunningProcessesSummary(PrintStream printStream);

    MisaRiaOSProcessAsMicroserviceRuntimeDetail getMisaRiaOSProcessAsMicroserviceRuntimeDetails(String microserviceName);

    MisaRiaJVMProcessConfiguration getJVMProcessConfiguration(String microserviceName);

    boolean isMicroserviceAvailableOnPort(String microserviceName, int port, PrintStream printStream);

    <T> T getMicroserviceConfiguration(String microserviceName);

    /**
     * Sends one JLRMC request to the microservice and writes its answer, or the error, to the
     * client socket through the converter.
     */
    void doProcess(String microserviceName, String serverName, String sessionId, Socket remoteSocket, byte[] inputObjectByteArray, MisaRiaOutputConverter misaRiaOutputConverter);

    /**
     * Handles a whole accepted connection of the named server, unlike doProcess, which receives
     * the request bytes already read.
     */
    void doJlrmcCommunicationProcess(Socket remoteSocket, String serverName);

    /**
     * Queue counterpart of doJlrmcCommunicationProcess, with the same arguments.
     */
    void doQueueCommunicationProcess(Socket remoteSocket, String serverName);

    List<String> getAvailableMicroservicesNames();

    /**
     * The health-check details of the local microservices.
     */
    List getLocalMicroservicesInformation();

    Set<String> getMicroserviceRemotelyServicesNames(String microserviceName);

    /**
     * Unlike the other map queries, this one declares MisaRiaProcessManagerException.
     */
    Map getMicroserviceLoadBalancersServiceRepository(String microserviceName) throws MisaRiaProcessManagerException;

    /**
     * Each key maps to a LinkedList of server connection settings for the balancer.
     */
    Map<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> getMicroservicesCurrentRepository();

    /**
     * Returns a raw Map, unlike the generic getMicroserviceConfiguration, whose result type the
     * caller chooses.
     */
    Map getMicroserviceConfigurationAsMap(String microserviceName);
}
