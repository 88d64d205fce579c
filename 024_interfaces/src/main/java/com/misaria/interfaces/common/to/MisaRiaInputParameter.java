/*
 * Serializable request that names the target of a remote call: application, service bean, method
 * and arguments. It also carries who is calling and how, including session, user, privileges,
 * locale, IP, client application, transaction and context objects, serializer name, raw bytes,
 * asynchronous bus and monitoring id. All fields are plain mutable properties with no checks. Only
 * the side map starts non-null, and it is reached only through addToMap and getFromMap.
 */
package com.misaria.interfaces.common.to;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request to call a method of a service bean of a microservice, with the caller's details.
 */
public class MisaRiaInputParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    private String sessionId;
    private String applicationName;
    private String serviceName;
    private String methodName;
    private Object[] paramArray;
    private String sequenceName;
    /**
     * Stored as given, so the caller and this object share the array.
     */
    private String[] privilegeNames;
    private String serverName;
    private String user;
    private Locale locale;
    private String ip;
    private String clientApplicationName;
    /**
     * Whatever is put here must itself be serializable for the whole request to serialize, since
     * the Object type does not enforce it; the same holds for the arguments and the context
     * object.
     */
    private Object transactionObject;
    private Object contextObject;
    private String serializerName;
    /**
     * Raw bytes stored as given, without copying.
     */
    private byte[] byteArray;
    private String asynchronousBusName;
    private String monitoringId;
    /**
     * Created with the object, so addToMap never meets a null map. HashMap accepts a null key and
     * null values, and its entries must be serializable for the request to serialize.
     */
    private Map<Object, Object> map = new HashMap<>();

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getParamArray() {
        return paramArray;
    }

    public void setParamArray(Object[] paramArray) {
        this.paramArray = paramArray;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String[] getPrivilegeNames() {
        return privilegeNames;
    }

    public void setPrivilegeNames(String[] privilegeNames) {
        this.privilegeNames = privilegeNames;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getClientApplicationName() {
        return clientApplicationName;
    }

    public void setClientApplicationName(String clientApplicationName) {
        this.clientApplicationName = clientApplicationName;
    }

    public Object getTransactionObject() {
        return transactionObject;
    }

    public void setTransactionObject(Object transactionObject) {
        this.transactionObject = transactionObject;
    }

    public Object getContextObject() {
        return contextObject;
    }

    public void setContextObject(Object contextObject) {
        this.contextObject = contextObject;
    }

    public String getSerializerName() {
        return serializerName;
    }

    public void setSerializerName(String serializerName) {
        this.serializerName = serializerName;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public String getAsynchronousBusName() {
        return asynchronousBusName;
    }

    public void setAsynchronousBusName(String asynchronousBusName) {
        this.asynchronousBusName = asynchronousBusName;
    }

    public String getMonitoringId() {
        return monitoringId;
    }

    public void setMonitoringId(String monitoringId) {
        this.monitoringId = monitoringId;
    }

    public void addToMap(Object key, Object value) {
        // A second put with an equal key replaces the earlier value.
        map.put(key, value);
    }

    public Object getFromMap(Object key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return map.get(key);
    }

}
