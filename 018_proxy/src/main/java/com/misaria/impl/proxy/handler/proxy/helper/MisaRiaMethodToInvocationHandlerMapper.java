package com.misaria.impl.proxy.handler.proxy.helper;

import java.lang.reflect.InvocationHandler;

/**
 * Wrapper to map java proxy methods to {@link java.lang.reflect.InvocationHandler}. For each proxy method
 * can be defined its own {@link java.lang.reflect.InvocationHandler}. InvocationHandler executed when proxied
 * method with name equal methodNames is called.
 *
 * If method name will be equal * invocation handler will be executed for all methods not mapped by name.
 *
 * When creating {@link MisaRiaMethodToInvocationHandlerMapper} method names for single instance can be given
 * as one string holding consecutive method names.
 *
 */
public class MisaRiaMethodToInvocationHandlerMapper {

    /**
     * Java proxy Method names
     */
    private String methodNames;

    /**
     * java proxy InvocationHandler invoked when proxy method with name {@link MisaRiaMethodToInvocationHandlerMapper#methodNames}
     * is invoked
     */
    private InvocationHandler invocationHandler;

    /**
     * Creates empty instance of this class.
     */
    public MisaRiaMethodToInvocationHandlerMapper() {

    }

    /**
     * Creates instance of this class based on given parameter
     *
     * @param methodNames java proxy Method names
     * @param invocationHandler java proxy InvocationHandler invoked when proxy method with name ({@link MisaRiaMethodToInvocationHandlerMapper#methodNames})
     *                          is invoked
     */
    public MisaRiaMethodToInvocationHandlerMapper(String methodNames, InvocationHandler invocationHandler) {
        // Stored unchecked. Names are parsed and duplicates rejected only when a list of mappers
        // is passed to MisaRiaInvocationHandlerProxyImpl.
        this.methodNames = methodNames;
        this.invocationHandler = invocationHandler;
    }

    /**
     *
     * @return methodNames java proxy Method names
     */
    public String getMethodNames() {
        return methodNames;
    }

    /**
     *
     * @param methodNames java proxy Method names
     */
    public void setMethodNames(String methodNames) {
        // MisaRiaInvocationHandlerProxyImpl copies the parsed names when it is built, so a later
        // change here does not alter its routing.
        this.methodNames = methodNames;
    }

    /**
     *
     * @return java proxy InvocationHandler invoked when proxy method with name ({@link MisaRiaMethodToInvocationHandlerMapper#methodNames}
     *         is invoked
     */
    public InvocationHandler getInvocationHandler() {
        return invocationHandler;
    }

    /**
     *
     * @param invocationHandler java proxy InvocationHandler invoked when proxy method with name
     *                          ({@link MisaRiaMethodToInvocationHandlerMapper#methodNames}
     *         is invoked
     */
    public void setInvocationHandler(InvocationHandler invocationHandler) {
        // The handler reference is copied when MisaRiaInvocationHandlerProxyImpl is built, so
        // replacing it afterwards leaves existing routing unchanged.
        this.invocationHandler = invocationHandler;
    }

    @Override
    public String toString() {
        return "MisaRiaMethodToInvocationHandlerMapper{" +
                "methodNames='" + methodNames + '\'' +
                ", invocationHandler=" + invocationHandler +
                '}';
    }
}
