package com.misaria.example.configuration;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.example.service.impl.ExampleServiceImpl;
import com.misaria.impl.handler.service.MisaRiaDefaultServiceExceptionHandlerImpl;
import com.misaria.impl.producer.service.errorhttpresponse.MisaRiaDefaultErrorHttpResponseStatusProducerImpl;
import com.misaria.impl.producer.service.errormessage.MisaRiaDefaultErrorMessageProducerImpl;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * Spring configuration of the example microservice: the scan picks up exampleService.
 */
@Configuration
@ComponentScan(basePackageClasses = ExampleServiceImpl.class)
public class ExampleSpringConfiguration {

    /**
     * The handler the service processor looks up on every call; a part of the platform, so not
     * among the beans that may be called remotely.
     */
    @Bean(name = "misaRiaServiceExceptionHandler")
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public MisaRiaServiceExceptionHandler misaRiaServiceExceptionHandler() {
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceContainer.getInstance()
                .getMisaRiaMicroserviceConfiguration();
        String microserviceName = configuration != null && configuration.getMicroserviceName() != null
                ? configuration.getMicroserviceName() : MisaRiaSystemContainer.getInstance().getMicroserviceName();
        return new MisaRiaDefaultServiceExceptionHandlerImpl(microserviceName,
                new MisaRiaDefaultErrorMessageProducerImpl(),
                new MisaRiaDefaultErrorHttpResponseStatusProducerImpl(), false);
    }
}
