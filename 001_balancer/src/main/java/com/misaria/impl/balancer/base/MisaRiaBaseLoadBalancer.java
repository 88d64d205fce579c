/*
 * Keeps, per microservice name, an ordered list of servers and opens sockets to them, while a
 * subclass decides which server of a list each request goes to. Every change goes through refresh.
 * Under one lock, refresh merges the registered servers with the zone's main servers into a new
 * map and then calls the subclass's refreshInternal. Readers take the volatile map without the
 * lock, so they see the old or the new map whole. The three ways to reach a server
 * (executeBalanceCommunication, executeCommunicationOnThisNode, getFirstAvailableOpenSocket) all
 * bring the map up to date for the name before choosing.
 */
package com.misaria.impl.balancer.base;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.healthcheck.microservice.MisaRiaCommonMicroserviceHealthCheckStatusDetail;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.impl.balancer.exception.MisaRiaNoAvailableServerToConnectException;
import com.misaria.impl.balancer.structures.property.MisaRiaLoadBalancerProperties;
import com.misaria.impl.balancer.structures.wrapper.MisaRiaLoadBalancerPropertiesWrapper;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the load balancers. It keeps the service repository (per microservice name, the servers
 * in priority order) and opens the sockets; the subclass picks the server for a name.
 * <p>
 * A balancer of type INNER_PROCESS_MANAGER (the main server's) routes to the local microservice
 * processes registered by the process manager. Any other type routes to the main servers of the
 * zone (its own main server first), which relay to the microservice: they come from the
 * properties set on the balancer, else from the system container. The repository is rebuilt
 * every howOftenCheckingServerInMillis once started (without start(), on use when it is older
 * than that), on every registration change, and for a name asked for the first time.
 */
public abstract class MisaRiaBaseLoadBalancer implements MisaRiaLoadBalancer<MisaRiaCommunicationProtocolInput, MisaRiaCommunicationProtocolOutput> {

    /**
     * Used only when no connection configuration for main servers was set; see toDetails.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS = 5000;

    protected MisaRiaLogger misaRiaLogger;

    /**
     * Read without the lock on each routing decision; a change made after a refresh reshapes the
     * map only at the next rebuild.
     */
    protected MisaRiaBalancerType misaRiaBalancerType = MisaRiaBalancerType.OUTER_CLIENT;

    /**
     * Current repository, replaced whole on every refresh; lists are never empty.
     */
    protected volatile Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> misaRiaAvailableMicroservicesRepositoryMapToList = new HashMap<>();

    /**
     * Given the properties in use at each refresh, so holders of the wrapper see the settings the
     * current map was built from.
     */
    protected MisaRiaLoadBalancerPropertiesWrapper misaRiaLoadBalancerPropertiesWrapper = new MisaRiaLoadBalancerPropertiesWrapper();

    /**
     * Zero or less turns off both the scheduled refresh in start and the age check in
     * ensureRepositoryFor; the map is then rebuilt only on changes and for new names.
     */
    private final int howOftenCheckingServerInMillis;

    /**
     * Guards registeredServersMap, requestedMicroservicesNames, thisNodeMainServer and every
     * rebuild; methods holding it call refresh, which takes it again, as Java monitors allow.
     */
    private final Object lock = new Object();

    /**
     * Servers registered through addOrReplaceConfigurationWithAddingToServiceRepository.
     */
    private final Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> registeredServersMap = new LinkedHashMap<>();

    /**
     * Names asked for; a balancer routing to main servers keeps an entry for each.
     */
    private final Set<String> requestedMicroservicesNames = new LinkedHashSet<>();

    /**
     * Null means each refresh builds fresh properties from the system container, so the
     * container's current values are used every time.
     */
    private MisaRiaLoadBalancerProperties misaRiaLoadBalancerProperties;

    /**
     * When null, toDetails builds main-server entries with default settings plus the 5000 ms
     * connect timeout.
     */
    private MisaRiaBalancerConnectionToServerConfiguration connectionDetailsToConnectMainServersInZone;

    /**
     * The zone entry whose name equals the main server name in the properties; set anew on every
     * refresh, null for a local-process balancer or when no entry matches.
     */
    private MisaRiaBalancerToServerConnectionDetails thisNodeMainServer;

    /**
     * Zero, the default, lets getMainServersAsPeersStateDetails probe right after start.
     */
    private int externalNodePeersStartCheckDelayInMillis;

    /**
     * -1 while not started; set by start and reset by stop.
     */
    private volatile long startTimeInMillis = -1;

    /**
     * -1 until the first rebuild, which ensureRepositoryFor treats as outdated, so the first use
     * always builds the map.
     */
    private volatile long lastRefreshTimeInMillis = -1;

    /**
     * Non-null only between start and stop; while set, ensureRepositoryFor skips its age check
     * because the scheduled task keeps the map current.
     */
    private volatile ScheduledExecutorService refreshExecutor;

    /**
     * Nothing is built here; the map stays empty until start, refresh, a registration or the first
     * request for a name.
     */
    protected MisaRiaBaseLoadBalancer(MisaRiaLogger misaRiaLogger, int howOftenCheckingServerInMillis) {
        this.misaRiaLogger = misaRiaLogger;
        this.howOftenCheckingServerInMillis = howOftenCheckingServerInMillis;
    }

    /**
     * The server the next request for the name goes to.
     */
    protected abstract MisaRiaBalancerToServerConnectionDetails getCurrentAvailableServerToConnect(String microserviceName)
            throws MisaRiaNoAvailableServerToConnectException;

    /**
     * Called after every repository change, under the repository lock.
     */
    protected abstract void refreshInternal();

    /**
     * Runs the function on a socket to the server the subclass chooses; the socket is closed
     * afterwards. Failing to connect gives MisaRiaNotConnectedWithServerException, no server
     * MisaRiaLoadBalancerException; the function's own errors pass through unchanged.
     */
    @Override
    public <T> T executeBalanceCommunication(String microserviceName, PortType portType,
                                             MisaRiaLoadBalancerCommunicationResultFunction misaRiaLoadBalancerCommunicationResultFunction) throws Throwable {
        // The server is chosen before any socket is opened, and no other server is tried if the
        // connect fails, unlike the two methods below.
        return executeBalanceCommunication(microserviceName, misaRiaLoadBalancerCommunicationResultFunction,
                getServerToConnect(microserviceName), portType);
    }

    /**
     * Runs the function on a socket to the given server; the socket is closed afterwards.
     */
    protected <T> T executeBalanceCommunication(String microserviceName,
                                                MisaRiaLoadBalancerCommunicationResultFunction misaRiaLoadBalancerCommunicationResultFunction,
                                                MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails,
                                                PortType portType) throws Throwable {
        // openSocket throws before the try is entered, so a failed connect leaves nothing to
        // close.
        Socket socket = openSocket(microserviceName, misaRiaBalancerToServerConnectionDetails, portType);
        try {
            return misaRiaLoadBalancerCommunicationResultFunction.doCommunication(socket);
        } finally {
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
        }
    }

    /**
     * Like executeBalanceCommunication, but only on this node: the local processes for the main
     * server's balancer, the own main server for the others. Servers are tried in order until one
     * connects.
     */
    public <T> T executeCommunicationOnThisNode(String microserviceName, PortType portType,
                                                MisaRiaLoadBalancerCommunicationResultFunction misaRiaLoadBalancerCommunicationResultFunction) throws Throwable {
        // Run first so that thisNodeMainServer reflects the current properties.
        ensureRepositoryFor(microserviceName);
        // Copied under the lock so the connect attempts, which may each wait up to the connect
        // timeout, run without holding it.
        List<MisaRiaBalancerToServerConnectionDetails> servers = new ArrayList<>();
        synchronized (lock) {
            LinkedList<MisaRiaBalancerToServerConnectionDetails> registered = registeredServersMap.get(microserviceName);
            if (registered != null) {
                servers.addAll(registered);
            }
            // Registered servers are tried first, then the own main server; for example, one local
            // registration plus main server NODE_A gives two tries in that order.
            if (!isRoutingToLocalProcesses() && thisNodeMainServer != null) {
                servers.add(thisNodeMainServer);
            }
        }
        if (servers.isEmpty()) {
            throw new MisaRiaLoadBalancerException("balancer type:" + misaRiaBalancerType + " has no server on this node for microservice:" + microserviceName);
        }
        StringBuilder errors = new StringBuilder();
        // Only a failed connect moves on to the next server; an exception from the function itself
        // leaves the loop at once, so a request that reached one server is never sent to a second.
        for (MisaRiaBalancerToServerConnectionDetails server : servers) {
            try {
                return executeBalanceCommunication(microserviceName, misaRiaLoadBalancerCommunicationResultFunction, server, portType);
            } catch (MisaRiaNotConnectedWithServerException e) {
                errors.append("[").append(MisaRiaUtil.getStringFromThrowable(e)).append("]").append(System.lineSeparator());
            }
        }
        // Reached only when every server failed to connect; the message holds each failure on its
        // own line.
        throw new MisaRiaLoadBalancerException("balancer type:" + misaRiaBalancerType + " can not connect to any server on this node for microservice:"
                + microserviceName + " caused by (error stack):" + errors);
    }

    /**
     * An open socket to the chosen server, else to the first other server of the name that
     * connects. Give it back with returnSocket.
     */
    public Socket getFirstAvailableOpenSocket(String microserviceName, PortType portType) throws MisaRiaLoadBalancerException {
        // If the subclass has no server, this throws before any other server of the list is tried.
        MisaRiaBalancerToServerConnectionDetails current = getServerToConnect(microserviceName);
        List<MisaRiaBalancerToServerConnectionDetails> servers = new ArrayList<>();
        servers.add(current);
        LinkedList<MisaRiaBalancerToServerConnectionDetails> list = misaRiaAvailableMicroservicesRepositoryMapToList.get(microserviceName);
        if (list != null) {
            for (MisaRiaBalancerToServerConnectionDetails server : list) {
                // Identity, not equals, decides which entry is skipped; for example, list [A, B,
                // C] with B chosen gives the order B, A, C.
                if (server != current) {
                    servers.add(server);
                }
            }
        }
        StringBuilder errors = new StringBuilder();
        for (MisaRiaBalancerToServerConnectionDetails server : servers) {
            try {
                return openSocket(microserviceName, server, portType);
            } catch (MisaRiaNotConnectedWithServerException e) {
                errors.append("[").append(MisaRiaUtil.getStringFromThrowable(e)).append("]").append(System.lineSeparator());
            }
        }
        throw new MisaRiaLoadBalancerException("balancer type:" + misaRiaBalancerType + " can not open socket to any server for microservice:"
                + microserviceName + " caused by (error stack):" + errors);
    }

    /**
     * Takes back a socket from getFirstAvailableOpenSocket and closes it; null is ignored.
     */
    public void returnSocket(Socket socket) {
        if (socket != null) {
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
        }
    }

    /**
     * An equal entry is replaced in place, so it keeps its position and priority; otherwise the
     * entry is appended, and the map is rebuilt before the method returns.
     */
    public void addOrReplaceConfigurationWithAddingToServiceRepository(String microserviceName,
                                                                       MisaRiaBalancerConnectionToServerConfiguration configuration) {
        MisaRiaBalancerToServerConnectionDetails details = new MisaRiaBalancerToServerConnectionDetails(configuration);
        synchronized (lock) {
            // A LinkedHashMap, so names keep the order of their first registration, and that order
            // carries into the rebuild's name set.
            LinkedList<MisaRiaBalancerToServerConnectionDetails> list = registeredServersMap.computeIfAbsent(microserviceName, k -> new LinkedList<>());
            // Whether two entries count as equal is decided by the entries' own equals.
            int index = list.indexOf(details);
            if (index >= 0) {
                list.set(index, details);
            } else {
                list.add(details);
            }
            refresh();
        }
    }

    /**
     * When the last server of a name goes, the name leaves registeredServersMap; a main-server
     * balancer still lists it, with only the main servers, if it was ever requested.
     */
    public void removeConfigurationWithRemovingFromServiceRepository(String microserviceName,
                                                                     MisaRiaBalancerConnectionToServerConfiguration configuration) {
        synchronized (lock) {
            LinkedList<MisaRiaBalancerToServerConnectionDetails> list = registeredServersMap.get(microserviceName);
            if (list != null) {
                list.remove(configuration);
                if (list.isEmpty()) {
                    registeredServersMap.remove(microserviceName);
                }
            }
            // Rebuilds even when nothing was removed.
            refresh();
        }
    }

    /**
     * Same as removeConfigurationWithRemovingFromServiceRepository: the server leaves the
     * repository at once.
     */
    public void removeFromServiceRepository(String microserviceName, MisaRiaBalancerConnectionToServerConfiguration configuration) {
        removeConfigurationWithRemovingFromServiceRepository(microserviceName, configuration);
    }

    /**
     * A copy of the repository: per name, the servers in priority order.
     */
    public Map<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> getServiceRepositoryMap() {
        // The lists are copied, so callers cannot change the repository's lists through the
        // result.
        Map<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> result = new HashMap<>();
        for (Map.Entry<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> entry : misaRiaAvailableMicroservicesRepositoryMapToList.entrySet()) {
            result.put(entry.getKey(), new LinkedList<MisaRiaBalancerConnectionToServerConfiguration>(entry.getValue()));
        }
        return result;
    }

    /**
     * Names of the registered (local) microservices that have at least one server.
     */
    public List<String> getAvailableLocalMicroservicesNames() {
        // Registered names only; names that appear in the map only through requests to main
        // servers are not included.
        synchronized (lock) {
            return new ArrayList<>(registeredServersMap.keySet());
        }
    }

    /**
     * One status detail per registered (local) microservice, available when it has a server in
     * the repository.
     */
    public List<MisaRiaCommonMicroserviceHealthCheckStatusDetail> getLocalMicroservicesAvailableStatusDetailsList() {
        List<MisaRiaCommonMicroserviceHealthCheckStatusDetail> result = new ArrayList<>();
        // Read once, so every detail is judged against the same map even if a refresh replaces it
        // during the loop.
        Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> repository = misaRiaAvailableMicroservicesRepositoryMapToList;
        for (String microserviceName : getAvailableLocalMicroservicesNames()) {
            MisaRiaCommonMicroserviceHealthCheckStatusDetail detail = new MisaRiaCommonMicroserviceHealthCheckStatusDetail();
            detail.setName(microserviceName);
            detail.setAvailable(repository.containsKey(microserviceName));
            result.add(detail);
        }
        return result;
    }

    /**
     * The first registered server of the microservice, or null.
     */
    public MisaRiaBalancerToServerConnectionDetails getMisaRiaBalancerToMicroserviceConnectionDetails(String microserviceName) {
        synchronized (lock) {
            LinkedList<MisaRiaBalancerToServerConnectionDetails> list = registeredServersMap.get(microserviceName);
            // Registered servers only; a main server of the zone is never returned here.
            return list == null || list.isEmpty() ? null : list.getFirst();
        }
    }

    /**
     * For every other main server of the zone, whether its JLRMC port accepts a connection now.
     * Empty until externalNodePeersStartCheckDelayInMillis has passed since start().
     */
    public Map<String, Boolean> getMainServersAsPeersStateDetails() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        // Not started, or started less than the delay ago, gives an empty map; for example, with a
        // delay of 30000 a call 10000 ms after start returns empty.
        if (startTimeInMillis < 0 || System.currentTimeMillis() - startTimeInMillis < externalNodePeersStartCheckDelayInMillis) {
            return result;
        }
        // Uses the same source as refresh rather than the built map, so peers are probed even by a
        // balancer that routes to local processes.
        MisaRiaLoadBalancerProperties properties = getCurrentProperties();
        if (properties == null || properties.getMisaRiaMainServerInZoneConfigurations() == null) {
            return result;
        }
        for (MisaRiaMainServerInZoneConfiguration peer : properties.getMisaRiaMainServerInZoneConfigurations()) {
            // Skips null entries and, by name, this node's own main server; an entry without a
            // name is probed and reported under the key null.
            if (peer == null || (peer.getName() != null && peer.getName().equals(properties.getMainServerName()))) {
                continue;
            }
            boolean available;
            try {
                // A fresh connection per peer, closed at once; a missing JLRMC port also counts as
                // unavailable, since openSocket throws the same exception for it.
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(openSocket(peer.getName(), toDetails(peer), PortType.JLRMC), false);
                available = true;
            } catch (MisaRiaNotConnectedWithServerException e) {
                available = false;
            }
            result.put(peer.getName(), available);
        }
        return result;
    }

    /**
     * Entries already in the map keep their old settings until the next refresh rebuilds them;
     * peer probes use the new settings at once.
     */
    public void setConnectionDetailsToConnectMainServersInZone(MisaRiaBalancerConnectionToServerConfiguration connectionDetailsToConnectMainServersInZone) {
        this.connectionDetailsToConnectMainServersInZone = connectionDetailsToConnectMainServersInZone;
    }

    public void setExternalNodePeersStartCheckDelayInMillis(int externalNodePeersStartCheckDelayInMillis) {
        this.externalNodePeersStartCheckDelayInMillis = externalNodePeersStartCheckDelayInMillis;
    }

    /**
     * Not followed by a refresh, so the map changes shape only at the next rebuild.
     */
    public void setMisaRiaBalancerType(MisaRiaBalancerType misaRiaBalancerType) {
        this.misaRiaBalancerType = misaRiaBalancerType;
    }

    /**
     * Main server name and main servers of the zone to use instead of the system container's
     * (a client outside the platform sets them); takes effect at once.
     */
    public void setMisaRiaLoadBalancerProperties(MisaRiaLoadBalancerProperties misaRiaLoadBalancerProperties) {
        // Held across the assignment and the rebuild, so no rebuild can run between them with the
        // old properties.
        synchronized (lock) {
            this.misaRiaLoadBalancerProperties = misaRiaLoadBalancerProperties;
            refresh();
        }
    }

    @Override
    public int getHowOftenCheckingServerInMillis() {
        return howOftenCheckingServerInMillis;
    }

    @Override
    public int getServerAmountBasedOnServiceRepository(String microserviceName) {
        // Brings the map up to date first, which for a main-server balancer adds the name, so the
        // count includes the zone's main servers.
        ensureRepositoryFor(microserviceName);
        LinkedList<MisaRiaBalancerToServerConnectionDetails> list = misaRiaAvailableMicroservicesRepositoryMapToList.get(microserviceName);
        return list == null ? 0 : list.size();
    }

    /**
     * Rebuilds the repository now (main-server settings may have changed) and lets the subclass
     * pick its servers again.
     */
    public void refresh() {
        synchronized (lock) {
            // Looked up anew on each rebuild; without properties of its own the balancer uses the
            // system container's current values.
            MisaRiaLoadBalancerProperties properties = getCurrentProperties();
            misaRiaLoadBalancerPropertiesWrapper.setMisaRiaLoadBalancerProperties(properties);
            LinkedList<MisaRiaBalancerToServerConnectionDetails> mainServers = new LinkedList<>();
            // Cleared before the rebuild so that an own main server which was removed or renamed
            // does not remain.
            thisNodeMainServer = null;
            // A local-process balancer gets no main servers at all; its lists hold only the
            // registered processes.
            if (!isRoutingToLocalProcesses() && properties != null && properties.getMisaRiaMainServerInZoneConfigurations() != null) {
                for (MisaRiaMainServerInZoneConfiguration mainServer : properties.getMisaRiaMainServerInZoneConfigurations()) {
                    if (mainServer == null) {
                        continue;
                    }
                    MisaRiaBalancerToServerConnectionDetails details = toDetails(mainServer);
                    // Only the first entry with the own name moves to the front, and the rest keep
                    // their configured order; for example, configured [B, A, C] with own name A
                    // gives [A, B, C].
                    if (thisNodeMainServer == null && mainServer.getName() != null && mainServer.getName().equals(properties.getMainServerName())) {
                        thisNodeMainServer = details;
                        mainServers.addFirst(details);
                    } else {
                        mainServers.add(details);
                    }
                }
            }
            // Registered names come first in registration order, then names that were requested;
            // the resulting map is a HashMap and keeps no order.
            Set<String> names = new LinkedHashSet<>(registeredServersMap.keySet());
            if (!isRoutingToLocalProcesses()) {
                names.addAll(requestedMicroservicesNames);
            }
            Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> repository = new HashMap<>();
            for (String name : names) {
                LinkedList<MisaRiaBalancerToServerConnectionDetails> list = new LinkedList<>();
                LinkedList<MisaRiaBalancerToServerConnectionDetails> registered = registeredServersMap.get(name);
                if (registered != null) {
                    list.addAll(registered);
                }
                // Main servers follow the registered servers and so get lower priority; contains
                // relies on the entries' equals to skip a main server that is also registered.
                for (MisaRiaBalancerToServerConnectionDetails mainServer : mainServers) {
                    if (!list.contains(mainServer)) {
                        list.add(mainServer);
                    }
                }
                // For example, a requested name on a balancer whose zone list is empty gets no
                // entry, so getServerAmountBasedOnServiceRepository returns 0 for it.
                if (!list.isEmpty()) {
                    repository.put(name, list);
                }
            }
            // Published with one volatile write, so readers outside the lock get either the whole
            // old map or the whole new one.
            misaRiaAvailableMicroservicesRepositoryMapToList = repository;
            lastRefreshTimeInMillis = System.currentTimeMillis();
            // Called last, so the subclass sees the new map and the new thisNodeMainServer.
            refreshInternal();
        }
    }

    /**
     * Refreshes now and then every howOftenCheckingServerInMillis (if positive) on a daemon thread.
     */
    @Override
    public void start() {
        synchronized (lock) {
            // Set before the refresh so the peer-check delay counts from this call; a second start
            // restarts that clock.
            startTimeInMillis = System.currentTimeMillis();
            refresh();
            // A second start only refreshes; it never adds a second schedule.
            if (refreshExecutor == null && howOftenCheckingServerInMillis > 0) {
                refreshExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "misaria-load-balancer-refresh");
                    // A daemon thread does not keep the JVM alive when stop is never called.
                    thread.setDaemon(true);
                    return thread;
                });
                // Fixed delay, so each run waits for the previous one to finish; the first run
                // comes one period after start because start has just refreshed.
                refreshExecutor.scheduleWithFixedDelay(() -> {
                    try {
                        refresh();
                    } catch (Throwable th) {
                        misaRiaLogger.log(1, LogMode.ERROR, "balancer type:" + misaRiaBalancerType + " can not refresh service repository caused by:", th);
                    }
                }, howOftenCheckingServerInMillis, howOftenCheckingServerInMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (refreshExecutor != null) {
                // After stop, ensureRepositoryFor again rebuilds on use once the map is older than
                // one period.
                refreshExecutor.shutdownNow();
                refreshExecutor = null;
            }
            startTimeInMillis = -1;
        }
    }

    private boolean isRoutingToLocalProcesses() {
        return misaRiaBalancerType == MisaRiaBalancerType.INNER_PROCESS_MANAGER;
    }

    /**
     * Makes sure the repository is built, not older than one period when the balancer was not
     * started, and, when routing to main servers, holds the name.
     */
    private void ensureRepositoryFor(String microserviceName) {
        // A null name only skips this check; the subclass is then asked to choose for null.
        if (microserviceName == null) {
            return;
        }
        // For example, with a period of 1000 and no start: after a rebuild at t, a request at
        // t+999 uses the map, while one at t+1000 rebuilds first.
        boolean outdated = lastRefreshTimeInMillis < 0 || (refreshExecutor == null && howOftenCheckingServerInMillis > 0
                && System.currentTimeMillis() - lastRefreshTimeInMillis >= howOftenCheckingServerInMillis);
        // The check outside the lock keeps the common path lock-free, so callers racing on a new
        // name may each rebuild.
        if (outdated || (!isRoutingToLocalProcesses() && !misaRiaAvailableMicroservicesRepositoryMapToList.containsKey(microserviceName))) {
            synchronized (lock) {
                if (!isRoutingToLocalProcesses()) {
                    // Remembered so every later rebuild keeps a list for this name; nothing in
                    // this class ever removes names from the set.
                    requestedMicroservicesNames.add(microserviceName);
                }
                refresh();
            }
        }
    }

    /**
     * Any failure to choose becomes a MisaRiaLoadBalancerException, with the subclass's exception
     * as its cause.
     */
    private MisaRiaBalancerToServerConnectionDetails getServerToConnect(String microserviceName) throws MisaRiaLoadBalancerException {
        ensureRepositoryFor(microserviceName);
        try {
            return getCurrentAvailableServerToConnect(microserviceName);
        } catch (MisaRiaNoAvailableServerToConnectException e) {
            throw new MisaRiaLoadBalancerException("balancer type:" + misaRiaBalancerType + " has no server to connect for microservice:" + microserviceName, e);
        }
    }

    private MisaRiaLoadBalancerProperties getCurrentProperties() {
        // Properties set on the balancer always take precedence over the system container.
        if (misaRiaLoadBalancerProperties != null) {
            return misaRiaLoadBalancerProperties;
        }
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        // A new object on each call, holding what the container returns now; a null zone list
        // gives no main servers in refresh.
        MisaRiaLoadBalancerProperties properties = new MisaRiaLoadBalancerProperties();
        properties.setMainServerName(misaRiaSystemContainer.getMainServerName());
        properties.setMisaRiaMainServerInZoneConfigurations(misaRiaSystemContainer.getMisaRiaMainServerInZoneConfigurations());
        return properties;
    }

    /**
     * A main server of the zone as a server entry, with the socket options set for main servers.
     */
    private MisaRiaBalancerToServerConnectionDetails toDetails(MisaRiaMainServerInZoneConfiguration mainServer) {
        // With a configuration set, the entry is built from it and only its address and ports are
        // replaced below.
        MisaRiaBalancerToServerConnectionDetails details = connectionDetailsToConnectMainServersInZone != null
                ? new MisaRiaBalancerToServerConnectionDetails(connectionDetailsToConnectMainServersInZone)
                : new MisaRiaBalancerToServerConnectionDetails();
        if (connectionDetailsToConnectMainServersInZone == null) {
            details.setConnectionTimeoutInMilliseconds(DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS);
        }
        details.setAddress(mainServer.getIp());
        details.setJlrmcPort(mainServer.getJlrmcPort());
        details.setQueuePort(mainServer.getQueuePort());
        details.setTransmissionPort(mainServer.getTransmissionPort());
        details.setInformationPort(mainServer.getInformationPort());
        return details;
    }

    private Socket openSocket(String microserviceName, MisaRiaBalancerToServerConnectionDetails server, PortType portType)
            throws MisaRiaNotConnectedWithServerException {
        int port;
        // Every port type other than JLRMC and QUEUE uses the transmission port.
        switch (portType) {
            case JLRMC:
                port = server.getJlrmcPort();
                break;
            case QUEUE:
                port = server.getQueuePort();
                break;
            default:
                port = server.getTransmissionPort();
                break;
        }
        // A zero or negative port means none is configured; it is reported as a connect failure,
        // so the failover loops move on to the next server.
        if (port <= 0) {
            throw new MisaRiaNotConnectedWithServerException("server:" + server + " has no " + portType + " port for microservice:" + microserviceName);
        }
        try {
            return MisaRiaNetUtil.getOpenSocket(server.getAddress(), port, server.getConnectionTimeoutInMilliseconds(), server.getReadTimeoutInMilliseconds(),
                    server.isKeepAlive(), server.isOOBInline(), server.isTcpNoDelay(), server.isReuseAddress(),
                    server.getSendBufferSize(), server.getReceiveBufferSize(), server.getSoLinger(), server.getTrafficClass());
        } catch (Throwable th) {
            throw new MisaRiaNotConnectedWithServerException("balancer type:" + misaRiaBalancerType + " can not connect to " + portType + " port:" + port
                    + " of server:" + server.getAddress() + " for microservice:" + microserviceName + " caused by:", th);
        }
    }
}
