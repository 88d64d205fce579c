/*
 * Three counters, active and maximum threads and active sessions, that an implementer returns
 * whenever asked.
 */
package com.misaria.common.notifier.interfaces.springboot;

/**
 * Statistics of the web server inside a Spring Boot microservice, set on the
 * MisaRiaSpringBootNotifierManager by the application.
 */
public interface MisaRiaSpringBootNotifier {

    long getActiveThreads();

    long getMaxAvailableThreads();

    long getActiveSessions();
}
