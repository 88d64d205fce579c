package com.misaria.impl.client.proxy.remote.handler;

import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.interfaces.client.command.exception.MisaRiaCommandException;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

public class MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl extends MisaRiaRemoteServiceInvocationHandlerImpl {

    @Deprecated
    public MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl(String microserviceName, String serviceName, MisaRiaDelegator misaRiaDelegator, MisaRiaLogger misaRiaLogger, MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        super(microserviceName, serviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    public MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl(String microserviceName,
                                                                     String serviceName,
                                                                     MisaRiaDelegator misaRiaDelegator,
                                                                     MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {

        super(microserviceName, serviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        try {

            return super.invoke(proxy, method, args);

        } catch (MisaRiaCommandException e) {

            Throwable _th = e;

            try {

                if (e.getThrowableAsByteArray() != null) {

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(e.getThrowableAsByteArray());

                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

                    Object o = null;

                    try {

                        o = objectInputStream.readObject();

                        _th = (Throwable) o;

                    } catch (Throwable th) {

                        e.addSuppressed(new Exception("an error occurred during create Throwable object from byte array. The reason may be that Throwable thrown from service not exists on client classpath, error caused by:", th));

                        _th = e;

                    }

                }

            } catch (Throwable th) {

                e.addSuppressed(new Exception("an error occurred during create Throwable object from byte array. The reason may be that client and server version are not compatible, error caused by:", th));

                _th = e;

            }

            throw _th;

        }
    }
}
