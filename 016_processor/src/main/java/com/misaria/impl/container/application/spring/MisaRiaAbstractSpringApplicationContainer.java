/*
 * Adapts a Spring context to the platform's application container: start() builds and refreshes it
 * once under the system container's class loader, stop() closes it, and getObject() fetches beans
 * from it. hasBeanRemoteAccess() and getRemotelyBeanNames() decide which beans remote callers may
 * reach, by Spring role, by @Configuration and by the MisaRiaServiceAccessMode annotation. All
 * lookups read the shared context field without locking, while start and stop change it under the
 * object's lock. A null context means not started or already stopped.
 */
package com.misaria.impl.container.application.spring;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import com.misaria.interfaces.service.access.annotation.MisaRiaServiceAccessMode;
import com.misaria.interfaces.service.access.enums.MisaRiaServiceAccessModeEnum;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * An application container with a Spring context behind it. A microservice's producer subclasses
 * it and says in getAbstractApplicationContext how its context is made; start() makes it once,
 * under the system container's class loader, and keeps it until stop().
 * A bean may be called remotely when it is an application bean (not Spring's own, not a
 * configuration class) and is not marked PRIVATE with MisaRiaServiceAccessMode.
 */
public abstract class MisaRiaAbstractSpringApplicationContainer implements MisaRiaApplicationContainer, MisaRiaBeanConfiguration {

    /**
     * Written only under the lock in start() and stop(). Volatile so the unlocked readers see the
     * current context or null.
     */
    private volatile AbstractApplicationContext applicationContext;

    /**
     * Makes the microservice's Spring context. Called once, by start(); a context that is not
     * refreshed yet is refreshed there.
     */
    public abstract AbstractApplicationContext getAbstractApplicationContext();

    @Override
    public synchronized void start() throws MisaRiaApplicationContainerException {
        // A second start() is a no-op; the context is made only once until stop().
        if (applicationContext != null) {
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        // A null system class loader leaves the thread's own loader in place.
        ClassLoader classLoader = MisaRiaSystemContainer.getInstance().getClassLoader();
        if (classLoader != null) {
            thread.setContextClassLoader(classLoader);
        }
        try {
            AbstractApplicationContext context = getAbstractApplicationContext();
            if (context == null) {
                throw new MisaRiaApplicationContainerException("getAbstractApplicationContext() of " + getClass().getName() + " gave no Spring context");
            }
            // A context whose constructor already refreshed, such as
            // AnnotationConfigApplicationContext built from classes, is active and is not
            // refreshed twice.
            if (!context.isActive()) {
                context.refresh();
            }
            // Assigned only after success, so a failed start leaves the container unstarted and a
            // later start() tries again.
            applicationContext = context;
        } catch (MisaRiaApplicationContainerException e) {
            // The container's own exception passes through unwrapped; any other failure, including
            // errors, is wrapped below.
            throw e;
        } catch (Throwable th) {
            throw new MisaRiaApplicationContainerException("the Spring application context could not be started, caused by:", th);
        } finally {
            // The caller's class loader is restored on every path, success or failure.
            thread.setContextClassLoader(previousClassLoader);
        }
    }

    @Override
    public synchronized void stop() throws MisaRiaApplicationContainerException {
        AbstractApplicationContext context = applicationContext;
        if (context == null) {
            return;
        }
        // Cleared before close(), so even when closing throws the container counts as stopped and
        // getObject() refuses beans.
        applicationContext = null;
        try {
            context.close();
        } catch (Throwable th) {
            throw new MisaRiaApplicationContainerException("the Spring application context could not be closed, caused by:", th);
        }
    }

    @Override
    public Object getObject(String beanName) throws MisaRiaApplicationContainerException {
        // The field is read once into a local, so a concurrent stop() cannot turn it null between
        // the check and the use.
        AbstractApplicationContext context = applicationContext;
        if (context == null) {
            throw new MisaRiaApplicationContainerException("the application container is not started, bean:" + beanName + " can not be got");
        }
        // A null or unknown name gives null rather than an exception.
        if (beanName == null || !context.containsBean(beanName)) {
            return null;
        }
        try {
            return context.getBean(beanName);
        } catch (BeansException e) {
            throw new MisaRiaApplicationContainerException("bean:" + beanName + " can not be got from the Spring application context, caused by:", e);
        }
    }

    @Override
    public Object getObject(String applicationName, String beanName) throws MisaRiaApplicationContainerException {
        // The application name is ignored; the container has a single context.
        return getObject(beanName);
    }

    @Override
    public boolean hasBeanRemoteAccess(String beanName) {
        AbstractApplicationContext context = applicationContext;
        if (context == null || beanName == null || !context.containsBean(beanName)) {
            return false;
        }
        try {
            // singletons registered without a definition (environment, system properties) are Spring's own
            BeanDefinition beanDefinition = context.getBeanFactory().getMergedBeanDefinition(beanName);
            // Only ROLE_APPLICATION beans pass, so a bean marked ROLE_INFRASTRUCTURE, like the
            // exception handler of the http session repository configuration, is never remote.
            if (beanDefinition.getRole() != BeanDefinition.ROLE_APPLICATION) {
                return false;
            }
            if (context.findAnnotationOnBean(beanName, Configuration.class) != null) {
                return false;
            }
            MisaRiaServiceAccessMode accessMode = context.findAnnotationOnBean(beanName, MisaRiaServiceAccessMode.class);
            // A bean without the annotation is remote; with it, only mode PUBLIC is.
            return accessMode == null || accessMode.mode() == MisaRiaServiceAccessModeEnum.PUBLIC;
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
    }

    @Override
    public Set<String> getRemotelyBeanNames() {
        AbstractApplicationContext context = applicationContext;
        if (context == null) {
            return Collections.emptySet();
        }
        // A TreeSet returns the names sorted.
        Set<String> beanNames = new TreeSet<>();
        // Only beans with definitions are listed, so manually registered singletons are never
        // candidates.
        for (String beanName : context.getBeanDefinitionNames()) {
            if (hasBeanRemoteAccess(beanName)) {
                beanNames.add(beanName);
            }
        }
        return beanNames;
    }
}
