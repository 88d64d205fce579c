package com.misaria.impl.balancer.ext.impl.roundrobin;

import com.misaria.impl.balancer.exception.MisaRiaNoAvailableServerToConnectException;
import com.misaria.impl.balancer.ext.impl.repeat.MisaRiaAbstractRepeatLoadLoadBalancer;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is Round Robin implementation of load loadBalancer
 * Round-robin load balancing is one of the simplest methods for distributing client requests
 * across a group of servers. Going down the list of servers in the group, the round-robin load
 * balancer forwards a client request to each server in turn. When it reaches the end of the list,
 * the loadBalancer loops back and goes down the list again (sends to the first server, then the second, and so on).
 */
public class MisaRiaRoundRobinLoadBalancerImpl extends MisaRiaAbstractRepeatLoadLoadBalancer {

    /**
     * The constructor always overwrites this default.
     */
    private int changeServerIntervalInMillis = 5000; //5 seconds by default

    private ExecutorService changeServerLoop; //it is used for separated thread to change connection server

    /**
     * Stays false until start(). The lookup uses it to tell a balancer that was never started from
     * one that found no servers.
     */
    private boolean loop = false; // it is flag to shutdown running thread in change server internal loop

    private Map<String, MisaRiaBalancerToServerConnectionDetails> currentCurrentAvailableServerToConnectMap;

    /**
     * The index being computed for the current microservice. Each microservice's own last index is
     * kept in lastIndexByMicroservice, so each pick depends only on that microservice's list.
     */
    private volatile int lastIndex = 0;

    private final Map<String, Integer> lastIndexByMicroservice = new HashMap<>();

    private Lock computeCurrentNodeLock;

    private MisaRiaThreadWrapper misaRiaThreadWrapper;

    /**
     * @param misaRiaLogger                   - it is logger used in misaRia library
     * @param howOftenCheckingServerInMillis - This parameter indicates after how many milliseconds balance internal
     * @param repeatsAmount                 - This parameter indicates how may repeats to send request caused by errors
     * @param changeServerIntervalInMillis   - it is milliseconds interval for change connection to other server which is possible for microservices
     */
    public MisaRiaRoundRobinLoadBalancerImpl(MisaRiaLogger misaRiaLogger, int howOftenCheckingServerInMillis, int repeatsAmount,
                                            int changeServerIntervalInMillis) {
        super(misaRiaLogger, howOftenCheckingServerInMillis, repeatsAmount);
        this.changeServerIntervalInMillis = changeServerIntervalInMillis;
        currentCurrentAvailableServerToConnectMap = new HashMap<>();
        computeCurrentNodeLock = new ReentrantLock();
    }

    @Override
    protected MisaRiaBalancerToServerConnectionDetails getCurrentAvailableServerToConnect(String microserviceName) throws MisaRiaNoAvailableServerToConnectException {
        MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = currentCurrentAvailableServerToConnectMap.get(microserviceName);
        if (misaRiaBalancerToServerConnectionDetails == null) {
            String servers = null;
            try {
                servers = Arrays.toString(misaRiaLoadBalancerPropertiesWrapper.getMisaRiaLoadBalancerProperties().getMisaRiaMainServerInZoneConfigurations());
            } catch (Throwable th) {
            }
            // Without start() the timer loop never filled the map, so the message points to that
            // cause.
            if (!loop) {
                throw new MisaRiaNoAvailableServerToConnectException("there is no available servers for microservice:" + microserviceName + " because method start() was not called before any service call, so microservice repository is empty - current configured servers:" + servers);
            }
            throw new MisaRiaNoAvailableServerToConnectException("there is no available servers for microservice:" + microserviceName + " - current configured servers:" + servers);
        }
        return misaRiaBalancerToServerConnectionDetails;
    }

    @Override
    protected void refreshInternal() {
        // A base-class refresh also advances the rotation, on top of the timer thread; the lock
        // serializes both.
        computeCurrentNode();
    }

    /**
     * this load loadBalancer starts to change connected server in internal separated loop thread
     */
    @Override
    public void start() {
        super.start();
        // Set before submitting so the worker's while condition holds on its first check.
        loop = true;
        // Every start() call creates a new executor and worker thread.
        changeServerLoop = Executors.newSingleThreadExecutor();
        changeServerLoop.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, changeServerIntervalInMillis, new MisaRiaThreadActivityLogger() {
                    @Override
                    public void logError(String message, Throwable th) {
                        misaRiaLogger.log(5, LogMode.ERROR, message, th);
                    }
                });
                MisaRiaThreadActivityManager misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
                misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);
                misaRiaLogger.log(52, LogMode.INFO, "compute current node thread started correctly");
                while (loop) {
                    computeCurrentNode();
                    // Pauses the loop between rotations for about changeServerIntervalInMillis.
                    misaRiaThreadWrapper.waitThread();
                }
                return null;
            }
        });
    }

    /**
     * stop loadBalancer change server internal loop - it shutdowns loop thread
     */
    @Override
    public void stop() {
        super.stop();
        // Cleared before shutdownNow so the worker does not begin another pass. shutdownNow also
        // interrupts the worker.
        loop = false;
        if (changeServerLoop != null) {
            changeServerLoop.shutdownNow();
            changeServerLoop = null;
        }
    }

    private void computeCurrentNode() {
        try {
            computeCurrentNodeLock.lock(); //it is better if only one thread in one time will try to access this method
            Map<String, MisaRiaBalancerToServerConnectionDetails> _currentCurrentAvailableServerToConnectMap = new HashMap<>();
            Set<Map.Entry<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>>> entrySet = misaRiaAvailableMicroservicesRepositoryMapToList.entrySet();
            for (Map.Entry<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> entry : entrySet) {
                String microserviceName = entry.getKey();
                LinkedList<MisaRiaBalancerToServerConnectionDetails> serverList = entry.getValue();
                // Any exception here, for example get(0) on an empty list, goes to the catch
                // below. The whole pass is dropped and the previous map stays.
                Integer previousIndex = lastIndexByMicroservice.get(microserviceName);
                lastIndex = previousIndex == null ? 0 : previousIndex;
                if (lastIndex + 1 >= serverList.size())
                    lastIndex = 0;
                else {
                    lastIndex++;
                }
                lastIndexByMicroservice.put(microserviceName, lastIndex);
                MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = serverList.get(lastIndex);
                _currentCurrentAvailableServerToConnectMap.put(microserviceName, misaRiaBalancerToServerConnectionDetails);
            }
            // Replaced whole, so the map being read is never modified in place.
            this.currentCurrentAvailableServerToConnectMap = _currentCurrentAvailableServerToConnectMap;
        } catch (Throwable th) {
            // Logged rather than rethrown, so the timer loop keeps running after a failed pass.
            misaRiaLogger.log(6, LogMode.ERROR, "an error occurred during computing current node caused by:", th);
        } finally {
            computeCurrentNodeLock.unlock();
        }
    }
}
