/*
 * Implements the three inner-call examples. echoThroughChannel uses the queue microservice's
 * channel manager proxy to open a stream, put one element, take it back with removal, and close
 * the stream in a finally block. helloInside calls exampleService.hello through the system
 * container's inner service processor. helloThroughInvoker puts the name into a DTO and hands it
 * to the invoker bean, which reaches the DTO overload below; that overload stores the helloInside
 * result under "greeting".
 */
package com.misaria.example.service.impl;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.example.service.ExampleCallsService;
import com.misaria.example.service.impl.configuration.ExampleCallsConfiguration;
import com.misaria.impl.client.util.channel.MisaRiaClientChannelUtil;
import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.service.MisaRiaService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The calls bean: the channel service of the queue microservice comes from the microservice
 * interface producer, the inner calls go through the system container's inner service processor.
 */
@Service(value = "exampleCallsService")
public class ExampleCallsServiceImpl implements ExampleCallsService {

    /**
     * Both collaborators are chosen by bean name through the shared qualifier constants, so a
     * renamed bean in ExampleCallsConfiguration carries over here.
     */
    private final MisaRiaChannelManagerService channelManagerService;
    private final MisaRiaService innerServiceInvoker;

    public ExampleCallsServiceImpl(
            @Qualifier(ExampleCallsConfiguration.QUEUE_CHANNEL_MANAGER_SERVICE) MisaRiaChannelManagerService channelManagerService,
            @Qualifier(ExampleCallsConfiguration.INNER_SERVICE_INVOKER) MisaRiaService innerServiceInvoker) {
        this.channelManagerService = channelManagerService;
        this.innerServiceInvoker = innerServiceInvoker;
    }

    @Override
    public String echoThroughChannel(String text) throws Exception {
        MisaRiaClientChannelUtil channel = new MisaRiaClientChannelUtil(ExampleCallsConfiguration.CHANNEL_NAME, channelManagerService);
        String streamId = channel.openStreamChannel();
        try {
            channel.putNextElementToStreamChannel(streamId, text);
            return channel.getNextResultWithRemoveFromStreamChannel(streamId);
        } finally {
            // The close runs even when the put or the read throws.
            channel.closeStreamChannelImmediately(streamId);
        }
    }

    @Override
    public String helloInside(String name) throws Exception {
        try {
            return MisaRiaSystemContainer.getInstance().getMisaRiaInnerServiceProcessor().invoke("exampleService", "hello", name);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable th) {
            throw new IllegalStateException(th);
        }
    }

    @Override
    public String helloThroughInvoker(String name) throws Exception {
        MisaRiaServiceDTO misaRiaServiceDTO = new MisaRiaServiceDTO();
        // The key "name" must match the key the DTO overload reads.
        misaRiaServiceDTO.put("name", name);
        try {
            innerServiceInvoker.doService(misaRiaServiceDTO);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable th) {
            throw new IllegalStateException(th);
        }
        // The result comes back through the DTO, under the key that the overload below writes.
        return misaRiaServiceDTO.get("greeting");
    }

    /**
     * The DTO form the invoker reaches: the greeting of exampleService, by an inner call too.
     */
    public void helloThroughInvoker(MisaRiaServiceDTO misaRiaServiceDTO) throws Exception {
        // Reads "name", runs the inner hello and stores the greeting; for name MisaRia that is
        // "Hello, MisaRia!" under "greeting".
        misaRiaServiceDTO.put("greeting", helloInside(misaRiaServiceDTO.get("name")));
    }
}
