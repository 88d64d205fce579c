/*
 * Publishes a task to every subscriber of one fixed queue through a queue manager service, and
 * turns any failure into one checked exception. The queue name and service are fixed at
 * construction, so each call only names the target microservice, service, method and arguments.
 * When no logger is given, the shared SLF4J-backed logger instance is used. The logger is stored
 * but not read by the publishing path.
 */
package com.misaria.impl.client.util.publisher;

import com.misaria.impl.client.util.publisher.exception.MisaRiaClientPublisherUtilException;
import com.misaria.impl.logger.impl.slf4j.MisaRiaLoggerOverSLF4JImpl;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;

public class MisaRiaClientPublisherUtil {

    private String queueName;
    private MisaRiaQueueManagerService misaRiaQueueManagerService;
    private MisaRiaLogger misaRiaLogger;

    public MisaRiaClientPublisherUtil(String queueName, MisaRiaQueueManagerService misaRiaQueueManagerService, MisaRiaLogger misaRiaLogger) {
        this.queueName = queueName;
        this.misaRiaQueueManagerService = misaRiaQueueManagerService;
        this.misaRiaLogger = misaRiaLogger;
    }

    /**
     * Delegates to the full constructor with the shared SLF4J logger singleton.
     */
    public MisaRiaClientPublisherUtil(String queueName, MisaRiaQueueManagerService misaRiaQueueManagerService) {
        this(queueName,misaRiaQueueManagerService, MisaRiaLoggerOverSLF4JImpl.getInstance());
    }

    /**
     * Forwards to the service with this instance's queue name in front of the caller's arguments,
     * and returns the service's string unchanged.
     */
    public String publishTaskToAllSubscribers(String microserviceName, String serviceName, String methodName, Object[] args) throws MisaRiaClientPublisherUtilException {
        try{
            return misaRiaQueueManagerService.publishTaskToAllSubscribers(queueName,microserviceName, serviceName, methodName, args);
        }catch(Exception e) {
            throw new MisaRiaClientPublisherUtilException("an error occurred during publishing task to all subscribers caused by:", e);
        }
    }

}
