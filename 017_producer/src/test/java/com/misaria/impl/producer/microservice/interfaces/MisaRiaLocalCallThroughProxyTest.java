/*
 * Calls a bean end to end inside one process: the proxy producer builds a CalculatorService proxy,
 * the local delegator hands each call to the service processor, and the processor finds the bean
 * in a Spring application container. The test shows both a normal result and a checked exception
 * coming back to the caller as its own type with its message.
 */
package com.misaria.impl.producer.microservice.interfaces;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.client.delegator.MisaRiaLocalDelegatorImpl;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.container.application.spring.MisaRiaAbstractSpringApplicationContainer;
import com.misaria.impl.handler.service.MisaRiaDefaultServiceExceptionHandlerImpl;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl;
import com.misaria.impl.producer.service.errorhttpresponse.MisaRiaDefaultErrorHttpResponseStatusProducerImpl;
import com.misaria.impl.producer.service.errormessage.MisaRiaDefaultErrorMessageProducerImpl;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A call through the remote proxy producer, the command, the local delegator and the service
 * processor to a bean of a Spring application container.
 */
class MisaRiaLocalCallThroughProxyTest {

    /**
     * The proxy is produced from this interface, so only its methods can be called through it.
     */
    public interface CalculatorService {
        int add(int a, int b);

        int divide(int a, int b) throws CalculatorException;
    }

    /**
     * A checked exception of the service's own type, so the test can see that the caller receives
     * this type and not a wrapper.
     */
    public static class CalculatorException extends Exception {
        public CalculatorException(String message) {
            super(message);
        }
    }

    public static class CalculatorServiceImpl implements CalculatorService {
        public int add(int a, int b) {
            return a + b;
        }

        public int divide(int a, int b) throws CalculatorException {
            if (b == 0) {
                throw new CalculatorException("division by zero");
            }
            return a / b;
        }
    }

    /**
     * Holds the called bean and, under the same bean name as the http session repository
     * configuration, the service exception handler with the default producers.
     */
    @Configuration
    public static class SampleConfiguration {
        @Bean
        public CalculatorService calculatorService() {
            return new CalculatorServiceImpl();
        }

        @Bean
        public MisaRiaServiceExceptionHandler misaRiaServiceExceptionHandler() {
            return new MisaRiaDefaultServiceExceptionHandlerImpl("sample", new MisaRiaDefaultErrorMessageProducerImpl(),
                    new MisaRiaDefaultErrorHttpResponseStatusProducerImpl(), false);
        }
    }

    /**
     * AnnotationConfigApplicationContext refreshes in its constructor, so start() finds it active
     * and does not refresh it again.
     */
    private final MisaRiaAbstractSpringApplicationContainer container = new MisaRiaAbstractSpringApplicationContainer() {
        @Override
        public AbstractApplicationContext getAbstractApplicationContext() {
            return new AnnotationConfigApplicationContext(SampleConfiguration.class);
        }
    };

    @AfterEach
    void stop() throws Exception {
        container.stop();
    }

    @Test
    void theBeanAnswersAndItsExceptionComesBackToTheCaller() throws Exception {
        // The system container is a shared singleton; the empty logger and this container stay set
        // on it after the test.
        MisaRiaSystemContainer systemContainer = MisaRiaSystemContainer.getInstance();
        systemContainer.setMisaRiaLogger(MisaRiaEmptyLoggerImpl.getInstance());
        systemContainer.setMisaRiaApplicationContainer(container);
        container.start();
        MisaRiaDefaultServiceProcessorImpl processor = new MisaRiaDefaultServiceProcessorImpl();
        // The processor gets the same container that is registered on the system container.
        processor.setMisaRiaApplicationContainer(container);
        processor.before();

        // "sample" is the application name, which the Spring container ignores when looking up the
        // bean.
        CalculatorService calculator = new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl("sample",
                new MisaRiaLocalDelegatorImpl(processor, MisaRiaEmptyLoggerImpl.getInstance()))
                .produceObject(CalculatorService.class);

        // 2 + 3 travels through proxy, delegator and processor to CalculatorServiceImpl.add and
        // returns 5.
        assertEquals(5, calculator.add(2, 3));
        // Dividing by zero throws CalculatorException in the bean; it reaches the caller as that
        // same type with its message kept.
        CalculatorException thrown = assertThrows(CalculatorException.class, () -> calculator.divide(1, 0));
        assertEquals("division by zero", thrown.getMessage());
    }
}
