/*
 * Turns each call on a dynamic proxy into a MisaRiaInputParameter that names the target
 * microservice, the service and the method, and hands it to a command that runs it through the
 * delegator. The constructor picks the command once. If the system container reports running
 * inside a microservice, it uses a between-microservices command that records the caller's
 * configured name and the destination; otherwise it uses a plain command. invoke answers toString,
 * hashCode and equals locally. For other methods it fills request metadata from the optional
 * variables producer, or with fresh random ids, and returns the command's result as the proxy
 * method's return value.
 */
package com.misaria.impl.client.proxy.remote.handler;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.client.command.MisaRiaCommandImpl;
import com.misaria.impl.client.command.MisaRiaCommunicationBetweenMicroservicesCommandImpl;
import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.client.command.MisaRiaCommand;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class MisaRiaRemoteServiceInvocationHandlerImpl implements InvocationHandler {

    /**
     * Holds the destination microservice name, which is sent as the input parameter's application
     * name; it is not the caller's name.
     */
    protected String microserviceName;

    protected String serviceName;

    protected MisaRiaDelegator misaRiaDelegator;

    /**
     * This producer is optional. When it is null, every call gets new random session and request
     * ids, and the other context fields stay unset.
     */
    protected MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer;

    /**
     * The command is fixed at construction from the container state at that moment, so later
     * changes to that state do not affect this handler.
     */
    protected MisaRiaCommand misaRiaCommand;

    public MisaRiaRemoteServiceInvocationHandlerImpl(String destinationMicroserviceName,
                                                    String serviceName,
                                                    MisaRiaDelegator misaRiaDelegator,
                                                    MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {

        this.microserviceName = destinationMicroserviceName;

        this.serviceName = serviceName;

        this.misaRiaDelegator = misaRiaDelegator;

        this.misaRiaInputParameterVariablesProducer = misaRiaInputParameterVariablesProducer;

        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();

        if (misaRiaSystemContainer.isOnMicroservice()) {

            MisaRiaMicroserviceContainer misaRiaMicroserviceContainer = MisaRiaMicroserviceContainer.getInstance();

            MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMicroserviceContainer.getMisaRiaMicroserviceConfiguration();

            String fromMicroservice = misaRiaMicroserviceConfiguration.getMicroserviceName();

            String toMicroservice = destinationMicroserviceName;

            misaRiaCommand = new MisaRiaCommunicationBetweenMicroservicesCommandImpl(misaRiaDelegator, fromMicroservice, toMicroservice);

        } else {

            misaRiaCommand = new MisaRiaCommandImpl(misaRiaDelegator);

        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Object methods are answered by the handler itself, so printing, hashing or comparing a
        // proxy never makes a remote call. The parameter-count checks send overloads with the same
        // names to the remote side.
        if (method.getName().equals("toString") && method.getParameters().length == 0) {

            return this.toString();

        }

        if (method.getName().equals("hashCode") && method.getParameters().length == 0) {

            return this.hashCode();

        }

        if (method.getName().equals("equals") && method.getParameters().length == 1 && args.length == 1) {

            return this.equals(args[0]);

        }

        MisaRiaInputParameter misaRiaInputParameter = new MisaRiaInputParameter();

        misaRiaInputParameter.setServiceName(serviceName);

        misaRiaInputParameter.setApplicationName(microserviceName);

        misaRiaInputParameter.setMethodName(method.getName());

        // For a method with no parameters, the proxy machinery passes null here, so the command
        // receives a null array rather than an empty one.
        misaRiaInputParameter.setParamArray(args);

        if (misaRiaInputParameterVariablesProducer == null) {

            // Session and request ids are two independent random values, so a session id here
            // identifies only this single call.
            misaRiaInputParameter.setSessionId(MisaRiaSecurityUtil.getSecureRandomHexString());

            misaRiaInputParameter.setRequestId(MisaRiaSecurityUtil.getSecureRandomHexString());

        } else {

            misaRiaInputParameter.setSessionId(misaRiaInputParameterVariablesProducer.produceSessionId());

            misaRiaInputParameter.setRequestId(misaRiaInputParameterVariablesProducer.produceRequestId());

            misaRiaInputParameter.setClientApplicationName(misaRiaInputParameterVariablesProducer.produceClientApplicationName());

            misaRiaInputParameter.setIp(misaRiaInputParameterVariablesProducer.produceIp());

            misaRiaInputParameter.setLocale(misaRiaInputParameterVariablesProducer.produceLocale());

            misaRiaInputParameter.setPrivilegeNames(misaRiaInputParameterVariablesProducer.producePrivilegesName());

            misaRiaInputParameter.setUser(misaRiaInputParameterVariablesProducer.produceUser());

            misaRiaInputParameter.setTransactionObject(misaRiaInputParameterVariablesProducer.produceTransactionObject());

            misaRiaInputParameter.setContextObject(misaRiaInputParameterVariablesProducer.produceContextObject());

        }

        // Any exception from the command propagates to the proxy caller. The subclass below
        // catches MisaRiaCommandException so that it can rethrow the remote Throwable.
        return misaRiaCommand.executeWitResult(misaRiaInputParameter);

    }
}
