/*
 * Wires the example microservice's context. The scan from ExampleServiceImpl's package finds its
 * three @Service beans and, in the configuration sub-package, ExampleCallsConfiguration, while the
 * methods here add the exception handler and two sequencers. Both sequencers are built the same
 * way from three entries: a step that turns parameter text into objects, the "X{1}" entry as
 * given, and a step that turns the result into text. Only the Jackson mapper differs between them.
 */
package com.misaria.example.configuration;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.example.service.impl.ExampleServiceImpl;
import com.misaria.impl.handler.service.MisaRiaDefaultServiceExceptionHandlerImpl;
import com.misaria.impl.producer.service.errorhttpresponse.MisaRiaDefaultErrorHttpResponseStatusProducerImpl;
import com.misaria.impl.producer.service.errormessage.MisaRiaDefaultErrorMessageProducerImpl;
import com.misaria.impl.service.sequence.jackson.impl.json.paramarray.MisaRiaJsonToObjectParamArraySequenceJacksonImpl;
import com.misaria.impl.service.sequence.jackson.impl.json.paramarray.MisaRiaObjectToJsonParamArraySequenceJacksonImpl;
import com.misaria.impl.service.sequence.jackson.impl.xml.paramarray.MisaRiaObjectToXMLParamArraySequenceJacksonImpl;
import com.misaria.impl.service.sequence.jackson.impl.xml.paramarray.MisaRiaXMLToObjectParamArraySequenceJacksonImpl;
import com.misaria.impl.service.sequencer.MisaRiaMultiParamsNamedMethodWithParamArraySequencerImpl;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

import java.util.List;

/**
 * Spring configuration of the example microservice: the scan picks up exampleService; the two
 * sequencers serve the elastic HTTP gateway, which sends each parameter as its JSON or XML text.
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
        // The microservice name comes from the microservice configuration when that configuration
        // exists and has a name. Otherwise it falls back to the system container's name, so a null
        // configuration does not fail here.
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceContainer.getInstance()
                .getMisaRiaMicroserviceConfiguration();
        String microserviceName = configuration != null && configuration.getMicroserviceName() != null
                ? configuration.getMicroserviceName() : MisaRiaSystemContainer.getInstance().getMicroserviceName();
        return new MisaRiaDefaultServiceExceptionHandlerImpl(microserviceName,
                new MisaRiaDefaultErrorMessageProducerImpl(),
                new MisaRiaDefaultErrorHttpResponseStatusProducerImpl(), false);
    }

    /**
     * The elastic HTTP gateway's sequence for JSON (its default sequence name, or the header
     * X-JLNS-Sequence-Name: jsonSequencer): the parameters' JSON texts become the types of the called
     * method, then the service named in the URL runs, and its result goes back as JSON text.
     */
    @Bean(name = "jsonSequencer")
    public MisaRiaMultiParamsServiceSequencer jsonSequencer() {
        // One mapper per sequencer, shared by its reading and writing steps so both use the same
        // settings.
        ObjectMapper objectMapper = new ObjectMapper();
        // List.of keeps the given order and rejects null elements, so all three entries must be
        // non-null when the bean is built.
        return new MisaRiaMultiParamsNamedMethodWithParamArraySequencerImpl(List.of(
                new MisaRiaJsonToObjectParamArraySequenceJacksonImpl(objectMapper), "X{1}",
                new MisaRiaObjectToJsonParamArraySequenceJacksonImpl(objectMapper)));
    }

    /**
     * The same for XML (header X-JLNS-Sequence-Name: xmlSequencer): each parameter is one element
     * such as &lt;int&gt;2&lt;/int&gt;, whose name is not read; the result is one element too.
     */
    @Bean(name = "xmlSequencer")
    public MisaRiaMultiParamsServiceSequencer xmlSequencer() {
        // XmlMapper is Jackson's XML form of ObjectMapper, so the same sequencer class serves XML
        // just by swapping the mapper and the two steps.
        XmlMapper xmlMapper = new XmlMapper();
        return new MisaRiaMultiParamsNamedMethodWithParamArraySequencerImpl(List.of(
                new MisaRiaXMLToObjectParamArraySequenceJacksonImpl(xmlMapper), "X{1}",
                new MisaRiaObjectToXMLParamArraySequenceJacksonImpl(xmlMapper)));
    }
}
