/*
 * Per-bean gate for remote access: a yes-or-no test by bean name, plus the whole allowed set for
 * callers that list it.
 */
package com.misaria.interfaces.container.application.configuration;

import java.util.Set;

/**
 * Which beans of an application container may be called from outside the microservice.
 */
public interface MisaRiaBeanConfiguration {

    boolean hasBeanRemoteAccess(String beanName);

    /**
     * @return the names of all the beans that hasBeanRemoteAccess allows
     */
    Set<String> getRemotelyBeanNames();
}
