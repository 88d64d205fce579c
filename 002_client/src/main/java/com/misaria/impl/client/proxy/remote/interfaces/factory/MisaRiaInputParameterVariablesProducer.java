/*
 * Supplies the per-call context values, such as session and request ids, caller identity, client
 * address, locale, privileges, transaction, context and monitoring objects, that the proxy
 * producers hand to each invocation handler they create.
 */
package com.misaria.impl.client.proxy.remote.interfaces.factory;

import java.util.Locale;

public interface MisaRiaInputParameterVariablesProducer {

    public String produceSessionId();

    public String produceRequestId();

    public String produceClientApplicationName();

    public String produceIp();

    public Locale produceLocale();

    public String produceUser();

    public String[] producePrivilegesName();

    public Object produceTransactionObject();

    public Object produceContextObject();

    public String produceMonitoringId();
}
