/*
 * Servlet server settings read at start: the launcher class name, the class loader used to load
 * it, the context, and whether the server starts when the main server initializes.
 */
package com.misaria.interfaces.server.servlet;

import com.misaria.interfaces.server.MisaRiaServer;

/**
 * Servlet server of a microservice: a Spring Boot application started in the microservice's
 * process through its launcher class, loaded with the application's class loader.
 */
public interface MisaRiaServletServer extends MisaRiaServer {

    void setName(String name);

    long getActiveSessions();

    /**
     * The loader used to load the launcher class named by springBootLoaderClassName.
     */
    void setClassLoader(ClassLoader classLoader);

    String getContext();

    void setContext(String context);

    boolean isStartOnMainServerInitialize();

    void setStartOnMainServerInitialize(boolean startOnMainServerInitialize);

    String getSpringBootLoaderClassName();

    void setSpringBootLoaderClassName(String springBootLoaderClassName);
}
