/*
 * Adds retrying to the base balancer: the first attempt goes through the base selection, and if it
 * fails to connect, each server in the microservice's list is tried directly, in list order, for
 * repeatsAmount rounds. The first success is returned. Otherwise every failure's stack text is
 * gathered into one MisaRiaLoadBalancerException.
 */
package com.misaria.impl.balancer.ext.impl.repeat;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.LinkedList;

/**
 * This is the abstract implementation of load loadBalancer which repeat request to server
 * in case unexpected exceptions occurred
 */
public abstract class MisaRiaAbstractRepeatLoadLoadBalancer extends MisaRiaBaseLoadBalancer {

    /**
     * Number of full passes over the server list after the first failed attempt.
     */
    private int repeatsAmount;

    /**
     * @param misaRiaLogger                   - it is logger used in misaRia library
     * @param howOftenCheckingServerInMillis - This parameter indicates after how many milliseconds balance internal
     * @param repeatsAmount                 - This parameter indicates how may repeats to send request caused by errors
     */
    public MisaRiaAbstractRepeatLoadLoadBalancer(MisaRiaLogger misaRiaLogger, int howOftenCheckingServerInMillis, int repeatsAmount) {
        super(misaRiaLogger, howOftenCheckingServerInMillis);
        // Zero is allowed and means no retries: the first connection failure becomes a
        // MisaRiaLoadBalancerException straight away.
        if (repeatsAmount < 0) {
            throw new IllegalArgumentException("repeats amount must equal or greater than zero");
        }
        this.repeatsAmount = repeatsAmount;
    }

    @Override
    public <T> T executeBalanceCommunication(String microserviceName, PortType portType, MisaRiaLoadBalancerCommunicationResultFunction misaRiaLoadBalancerCommunicationResultFunction) throws Throwable {
        try {
            return super.executeBalanceCommunication(microserviceName, portType, misaRiaLoadBalancerCommunicationResultFunction);
        } catch (MisaRiaNotConnectedWithServerException th) {
            misaRiaLogger.log(2, LogMode.ERROR, "balancer type:" + misaRiaBalancerType+" has an error occurred during connected with microservice:" + microserviceName + " caused by:", th);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[" + MisaRiaUtil.getStringFromThrowable(th) + "]" + System.lineSeparator());
            int i = 0;
            LinkedList<MisaRiaBalancerToServerConnectionDetails> misaRiaBalancerToServerConnectionDetailses = misaRiaAvailableMicroservicesRepositoryMapToList
                    .get(microserviceName);
            // Post-increment makes the loop run exactly repeatsAmount times; for example,
            // repeatsAmount 2 with 3 servers gives up to 6 retries in the order s0, s1, s2, s0,
            // s1, s2.
            while (i++ < repeatsAmount) {
                for (int j = 0; j < misaRiaBalancerToServerConnectionDetailses.size(); j++) {
                    MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = misaRiaBalancerToServerConnectionDetailses.get(j);
                    try {
                        // Targets this specific server rather than letting the base pick one.
                        return super.executeBalanceCommunication(microserviceName, misaRiaLoadBalancerCommunicationResultFunction, misaRiaBalancerToServerConnectionDetails, portType);
                    } catch (MisaRiaNotConnectedWithServerException thLoop) {
                        misaRiaLogger.log(22, LogMode.ERROR, "balancer type:" +misaRiaBalancerType+ " has an error occurred during repeated connected with microservice:" + microserviceName + " caused by:", th);
                        stringBuilder.append("[" + MisaRiaUtil.getStringFromThrowable(thLoop) + "]" + System.lineSeparator());
                    }
                }
            }
            // Reached only when every retry in every round has failed; the message lists the first
            // failure and then each retry failure in order.
            throw new MisaRiaLoadBalancerException("balancer type:" +misaRiaBalancerType+ " can not send request for repeats amount:" + repeatsAmount + " to any servers caused by (error stack):" + stringBuilder.toString());
        } catch (MisaRiaLoadBalancerException th) {
            throw th;
        }
    }


}
