/*
 * Adapts a remote proxy object producer to the microservice interface producer contract. The
 * constructor rejects a null producer. If that producer has no input-parameter supplier yet, it
 * gives it one that reads every value from the current service context's input parameter on each
 * request. Both produceObject overloads then delegate proxy creation to that producer. The setter
 * lets callers swap the supplier afterwards, replacing the default as well.
 */
package com.misaria.impl.producer.microservice.interfaces;

import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.impl.client.proxy.remote.producer.MisaRiaBaseAbstractRemoteProxyObjectProducer;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.producer.microservice.interfaces.MisaRiaMicroserviceInterfaceProducer;

import java.util.Locale;

public class MisaRiaDefaultMicroserviceInterfaceProducerImpl implements MisaRiaMicroserviceInterfaceProducer {

    /**
     * Every method here delegates to this producer, and the constructor guarantees it is non-null
     * once construction succeeds.
     */
    protected MisaRiaBaseAbstractRemoteProxyObjectProducer misaRiaBaseAbstractRemoteProxyObjectProducer;

    public MisaRiaDefaultMicroserviceInterfaceProducerImpl(MisaRiaBaseAbstractRemoteProxyObjectProducer misaRiaBaseAbstractRemoteProxyObjectProducer) {
        this.misaRiaBaseAbstractRemoteProxyObjectProducer = misaRiaBaseAbstractRemoteProxyObjectProducer;
        // The null check must come first, because the supplier lookup below would otherwise
        // dereference a null argument.
        if (this.misaRiaBaseAbstractRemoteProxyObjectProducer != null) {
            // by default, take the input parameter values from the current service context
            if (this.misaRiaBaseAbstractRemoteProxyObjectProducer.getMisaRiaInputParameterVariablesProducer() == null) {
                // A default is installed only when none is set, so a supplier already configured
                // on the producer is kept. Each method below fetches the service context again on
                // every call, so the values follow whatever context is current when the proxy
                // asks, not the one current when this constructor ran.
                this.misaRiaBaseAbstractRemoteProxyObjectProducer.setMisaRiaInputParameterVariablesProducer(new MisaRiaInputParameterVariablesProducer() {

                    @Override
                    public String produceSessionId() {
                        // There is no null guard here: if the service context or its input
                        // parameter is null at call time, this throws a NullPointerException
                        // instead of returning null.
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getSessionId();
                    }

                    @Override
                    public String produceRequestId() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getRequestId();
                    }

                    @Override
                    public String produceClientApplicationName() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getClientApplicationName();
                    }

                    @Override
                    public String produceIp() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getIp();
                    }

                    @Override
                    public Locale produceLocale() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getLocale();
                    }

                    @Override
                    public String produceUser() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getUser();
                    }

                    @Override
                    public String[] producePrivilegesName() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getPrivilegeNames();
                    }

                    @Override
                    public Object produceTransactionObject() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getTransactionObject();
                    }

                    @Override
                    public Object produceContextObject() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getContextObject();
                    }

                    @Override
                    public String produceMonitoringId() {
                        MisaRiaInputParameter misaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
                        return misaRiaInputParameter.getMonitoringId();
                    }
                });
            }
        } else {
            // The field has already been assigned, but no supplier has been touched, so a failed
            // construction changes nothing on any producer.
            throw new IllegalArgumentException("constructor argument must be not null");
        }
    }

    @Override
    public <T> T produceObject(Class interfaceClass) {
        // The raw result is cast to the caller's target type without a check here, so a mismatch
        // only surfaces as a ClassCastException where the caller assigns it.
        return (T) misaRiaBaseAbstractRemoteProxyObjectProducer.produceObject(interfaceClass);
    }

    @Override
    public <T> T produceObject(Class interfaceClass, String serviceName) {
        // Behaves like the single-argument form, but forwards the service name unchanged to the
        // producer.
        return (T) misaRiaBaseAbstractRemoteProxyObjectProducer.produceObject(interfaceClass, serviceName);
    }

    public void setMisaRiaInputParameterVariablesProducer(MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        // Writes straight to the wrapped producer, so it overrides the context-backed default from
        // the constructor for every holder of that same producer instance.
        misaRiaBaseAbstractRemoteProxyObjectProducer.setMisaRiaInputParameterVariablesProducer(misaRiaInputParameterVariablesProducer);
    }

}
