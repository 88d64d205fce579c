package com.misaria.impl.client.delegator.balance.base;

import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.impl.util.communication.protocol.queue.MisaRiaCommunicationQueueProtocolUtil;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;

/**
 * Abstract implementation of client side defined communication protocols (JL RMC and QUEUE)
 * where we assume information about microservice end points saved by outsourcing load balancer module
 * which allow us to find service address by service name.
 *
 * Base operations are delegate, before and after
 */
public abstract class MisaRiaLoadBalancerAbstractBaseDelegator implements MisaRiaDelegator {

    /**
     * MisaRiaLoadBalancer instance
     */
    protected MisaRiaLoadBalancer<MisaRiaCommunicationProtocolInput, MisaRiaCommunicationProtocolOutput>
            misaRiaLoadBalancer;

    /**
     * MisaRiaSerializer instance
     */
    protected MisaRiaSerializer misaRiaSerializer;

    /**
     * JLRMC communication protocol helper
     */
    protected MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil;

    /**
     * QUEUE communication protocol helper
     */
    protected MisaRiaCommunicationQueueProtocolUtil misaRiaCommunicationQueueProtocolUtil;


    /**
     * Basic constructor for MisaRiaLoadBalancerAbstractBaseDelegator
     *
     * @param misaRiaLoadBalancer LoadBalancer implementation
     * @param misaRiaSerializer   MisaRiaSerializer implementation
     */
    public MisaRiaLoadBalancerAbstractBaseDelegator(MisaRiaLoadBalancer misaRiaLoadBalancer,
                                                   MisaRiaSerializer misaRiaSerializer) {
        this.misaRiaLoadBalancer = misaRiaLoadBalancer;
        this.misaRiaSerializer = misaRiaSerializer;
        this.misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
        this.misaRiaCommunicationQueueProtocolUtil = MisaRiaCommunicationQueueProtocolUtil.getInstance();
    }

    /**
     * Sends one request over a socket that the load balancer picks for the microservice name and
     * port type.
     */
    @Override
    public MisaRiaOutputParameter delegate(final MisaRiaInputParameter misaRiaInputParameter)
            throws MisaRiaDelegatorException {

        // The application name is both the balancer lookup key and the microservice name sent in
        // the protocol input.
        final String microserviceName = misaRiaInputParameter.getApplicationName();

        try {
            return (MisaRiaOutputParameter) this.misaRiaLoadBalancer.executeBalanceCommunication(
                    microserviceName,
                    getPortType(),
                    new MisaRiaLoadBalancerCommunicationResultFunction() {
                        // Runs on the socket the balancer supplies; send and receive both go
                        // through the JLRMC helper.
                        @Override
                        public MisaRiaOutputParameter doCommunication(Socket socket) throws Throwable {
                            // Any failure here becomes a MisaRiaLoadBalancerException, the type the
                            // balancer receives from this function.
                            try {
                                final String requestId = misaRiaInputParameter.getRequestId();
                                final String sessionId = misaRiaInputParameter.getSessionId();

                                // The whole input parameter is serialized and sent as the payload,
                                // next to its request and session ids.
                                byte[] input = misaRiaSerializer.serialize(misaRiaInputParameter);

                                MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput =
                                        new MisaRiaCommunicationProtocolInput.Builder()
                                                .microserviceName(microserviceName)
                                                .requestId(requestId)
                                                .sessionId(sessionId)
                                                .input(input)
                                                .createMisaRiaCommunicationProtocolInput();

                                // send
                                misaRiaCommunicationJlrmcProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);

                                // receive
                                MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput =
                                        misaRiaCommunicationJlrmcProtocolUtil.receive(socket);

                                // The reply payload must deserialize to a MisaRiaOutputParameter,
                                // or the cast below fails and is wrapped.
                                byte[] output = misaRiaCommunicationProtocolOutput.getOutput();

                                return (MisaRiaOutputParameter) misaRiaSerializer.deserialize(output);
                            } catch (Throwable th) {
                                throw new MisaRiaLoadBalancerException(
                                        "an error occurred for microservice" + microserviceName +
                                                " during send/received object to/from server caused by:",
                                        th);
                            }
                        }
                    });
        } catch (Throwable th) {
            // Every failure, including balancer exceptions, leaves as MisaRiaDelegatorException,
            // which MisaRiaCommandImpl maps to its delegate error code.
            throw new MisaRiaDelegatorException(
                    "an unexpected error occurred during delegate request to microservice:" + microserviceName +
                            " caused by:",
                    th);
        }
    }

    /**
     * Get port type for communication socket
     *
     * @return PortType depending on implementation
     */
    protected abstract PortType getPortType();


    /**
     * Same effect as stop().
     */
    @Deprecated
    public void after() throws MisaRiaDelegatorException {
        this.misaRiaLoadBalancer.stop();
    }

    /**
     * Same effect as start().
     */
    @Deprecated
    public void before() throws MisaRiaDelegatorException {
        this.misaRiaLoadBalancer.start();
    }

    public void start() throws MisaRiaDelegatorException {
        this.misaRiaLoadBalancer.start();
    }

    public void stop() throws MisaRiaDelegatorException {
        this.misaRiaLoadBalancer.stop();
    }
}
