/*
 * Routes every request for a microservice to the first server in that microservice's list, so
 * traffic stays on one server until the list changes. refreshInternal builds a new map from
 * misaRiaAvailableMicroservicesRepositoryMapToList, taking the head of each non-empty list, and
 * swaps it in with a single reference assignment. getCurrentAvailableServerToConnect only reads
 * that map, and throws when a name has no entry. Retrying on connection failures comes from the
 * inherited repeat logic.
 */
package com.misaria.impl.balancer.ext.impl.priority;

import com.misaria.impl.balancer.exception.MisaRiaNoAvailableServerToConnectException;
import com.misaria.impl.balancer.ext.impl.repeat.MisaRiaAbstractRepeatLoadLoadBalancer;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This is priority implementation of load loadBalancer.
 * It will always override existing misaRia server connection details map with first element from List.
 */
public class MisaRiaPriorityLoadBalancerImpl extends MisaRiaAbstractRepeatLoadLoadBalancer {

    /**
     * Starts empty, so every lookup throws until the first refresh has filled it.
     */
    private Map<String, MisaRiaBalancerToServerConnectionDetails> currentCurrentAvailableServerToConnectMap = new HashMap<>();

    /**
     * @param misaRiaLogger                  - it is logger used in misaRia library
     * @param howOftenCheckingServerInMillis -This parameter indicates after how many milliseconds balance internal
     *                                      resource will be refresh
     * @param repeatsAmount - This parameter indicates how may repeats to send request caused by errors
     */
    public MisaRiaPriorityLoadBalancerImpl(MisaRiaLogger misaRiaLogger, int howOftenCheckingServerInMillis, int repeatsAmount) {
        super(misaRiaLogger, howOftenCheckingServerInMillis, repeatsAmount);
    }

    /**
     * Same as the other constructor, but also sets the balancer type, which the repeat logic puts
     * into its log and error messages.
     */
    public MisaRiaPriorityLoadBalancerImpl(MisaRiaLogger misaRiaLogger, int howOftenCheckingServerInMillis, int repeatsAmount, MisaRiaBalancerType misaRiaBalancerType) {
        super(misaRiaLogger, howOftenCheckingServerInMillis, repeatsAmount);
        setMisaRiaBalancerType(misaRiaBalancerType);
    }

    @Override
    protected MisaRiaBalancerToServerConnectionDetails getCurrentAvailableServerToConnect(String microserviceName) throws MisaRiaNoAvailableServerToConnectException {
        MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = currentCurrentAvailableServerToConnectMap.get(microserviceName);
        if (misaRiaBalancerToServerConnectionDetails == null) {
            // The server list is read only to enrich the error message; a failure while reading it
            // is swallowed so the message shows null and the no-server exception is still thrown.
            String servers = null;
            try {
                servers = Arrays.toString(misaRiaLoadBalancerPropertiesWrapper.getMisaRiaLoadBalancerProperties().getMisaRiaMainServerInZoneConfigurations());
            } catch (Throwable th) {
            }
            throw new MisaRiaNoAvailableServerToConnectException("there is no available servers for microservice:" + microserviceName + " - current configured servers:" + servers);
        }
        return misaRiaBalancerToServerConnectionDetails;
    }

    @Override
    protected void refreshInternal() {
        // Filled in full before being swapped in, so readers see either the old map or the
        // complete new one.
        Map<String, MisaRiaBalancerToServerConnectionDetails> _currentCurrentAvailableServerToConnectMap = new HashMap<>();
        Set<Map.Entry<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>>> entrySet = misaRiaAvailableMicroservicesRepositoryMapToList.entrySet();
        for (Map.Entry<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> entry : entrySet) {
            String microserviceName = entry.getKey();
            LinkedList<MisaRiaBalancerToServerConnectionDetails> misaRiaBalancerToServerConnectionDetailses = entry.getValue();
            // A null or empty list gets no entry, so a later lookup for that microservice throws
            // instead of returning a stale server.
            if (misaRiaBalancerToServerConnectionDetailses != null && misaRiaBalancerToServerConnectionDetailses.size() > 0) {
                _currentCurrentAvailableServerToConnectMap.put(microserviceName, misaRiaBalancerToServerConnectionDetailses.getFirst());
            }
        }
        this.currentCurrentAvailableServerToConnectMap = _currentCurrentAvailableServerToConnectMap;
    }

}
