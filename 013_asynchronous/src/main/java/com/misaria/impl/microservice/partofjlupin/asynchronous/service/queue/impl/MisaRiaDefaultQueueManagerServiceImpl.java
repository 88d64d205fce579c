/*
 * Routes asynchronous-queue operations by queue name to one MisaRiaQueueManagerImpl per configured
 * queue, and builds and starts those managers when Spring initialises the bean. Creating or
 * publishing a task, setting or reading its status, storing or reading its result, recording a
 * failure and removing task data each look the queue up in the same map. If it is missing they
 * throw MisaRiaQueueManagerServiceException; otherwise they delegate and wrap the manager's
 * checked exception in a service-level one. At initialisation one priority load balancer and one
 * delegator are built and shared by every manager. Destroy stops each manager and empties the map.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.service.queue.impl;

import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.client.delegator.balance.MisaRiaQueueLoadBalancerDelegatorImpl;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaDelegatorConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaQueueConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaDelegatorConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaQueueConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.queue.impl.MisaRiaQueueManagerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.task.type.MisaRiaQueueManagerTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueTaskStatusTypeNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Spring hands the bean name to setBeanName, which stores it so that each queue manager built in
 * configureAndStartQueueManagers receives it as its service name.
 */
@Service("misaRiaQueueManagerService")
public class MisaRiaDefaultQueueManagerServiceImpl implements MisaRiaQueueManagerService, BeanNameAware, InitializingBean, DisposableBean {

    /**
     * Keyed by queue name. Entries are added only in configureAndStartQueueManagers and removed
     * only in closeGracefully; every public operation only reads it.
     */
    private Map<String, MisaRiaQueueManagerImpl> queueManagersMap;
    /**
     * Created once during initialisation and handed to every queue manager. It stays null when no
     * delegator configuration is found.
     */
    private MisaRiaDelegator misaRiaDelegator;

    /**
     * Set by setBeanName before afterPropertiesSet runs, so it is available when the queue
     * managers are constructed.
     */
    private String serviceName;
    /**
     * Taken from the system container when the instance is created, so it is ready before any
     * Spring callback runs.
     */
    private MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    /**
     * The map starts empty and stays empty when initialisation finds no delegator configuration.
     * In that case every queue operation fails with the "can not find queue" exception.
     */
    public MisaRiaDefaultQueueManagerServiceImpl() {
        this.queueManagersMap = new HashMap<>();
    }

    @Override
    public String publishTaskToAllSubscribers(String queueName, String microserviceName, final String serviceName,
                                              final String methodName, Object[] args) throws MisaRiaQueueManagerServiceException, Exception {
        // Shares putTaskInputInternal with putTaskInput; the only difference is that the task is
        // saved with the type PUBLISH_TO_ALL_AVAILABLE_SUBSCRIBERS.
        return putTaskInputInternal(queueName, MisaRiaQueueManagerTaskType.PUBLISH_TO_ALL_AVAILABLE_SUBSCRIBERS, microserviceName, serviceName, methodName, args);
    }

    @Override
    public String putTaskInput(String queueName, String microserviceName, final String serviceName,
                               final String methodName, Object[] args) throws MisaRiaQueueManagerServiceException, Exception {
        // Saves the task with the type PUBLISH_TO_FIRST_AVAILABLE_SUBSCRIBER through the same path
        // as publishTaskToAllSubscribers.
        return putTaskInputInternal(queueName, MisaRiaQueueManagerTaskType.PUBLISH_TO_FIRST_AVAILABLE_SUBSCRIBER, microserviceName, serviceName, methodName, args);
    }

    /**
     * Validates the queue, turns the arguments into a byte[][], saves the task through the queue
     * manager and returns the id the manager assigns. That id is what the status, result and
     * removal methods take as taskId.
     */
    private String putTaskInputInternal(String queueName, MisaRiaQueueManagerTaskType misaRiaQueueManagerTaskType, String microserviceName, final String serviceName,
                                        final String methodName, Object[] args) throws MisaRiaQueueManagerServiceException, Exception {
        // The queue check comes before any argument conversion, so an unknown queue fails even
        // when the arguments are valid.
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        String id = null;
        final MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        try {
            byte[][] input = null;
            // With null args the input stays null and is passed to saveTask as null. Each non-null
            // element must already be a byte[]. For args = {new byte[3], "x"}, slot 0 is copied by
            // reference and the cast of "x" throws ClassCastException, which the catch below
            // wraps.
            if (args != null) {
                input = new byte[args.length][];
                for (int i = 0; i < args.length; i++) {
                    input[i] = (byte[])args[i];
                }
            }

            // The input parameter of the current service context is saved together with the task.
            MisaRiaInputParameter sourceMisaRiaInputParameter = MisaRiaUtil.getMisaRiaServiceContext().getMisaRiaInputParameter();
            // The returned id is the key the queue manager uses for this task in later calls.
            id = misaRiaQueueManager.saveTask(misaRiaQueueManagerTaskType, microserviceName, serviceName, methodName, input, sourceMisaRiaInputParameter);
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(1, LogMode.DEBUG,
                        "successfully added task input for task id:" + id);
            }
            return id;
        } catch (ClassCastException cce) {
            throw new MisaRiaQueueManagerServiceException("an error occurred during saving task, maybe wrong PortType." +
                    "JLRMC delegator type is used, try use PortType.QUEUE - error details:", cce);
        } catch (MisaRiaQueueManagerException e) {
            throw new MisaRiaQueueManagerServiceException("an error occurred during saving task caused by:", e);
        }
    }

    @Override
    public void setTaskStatusType(String taskId, String queueName, MisaRiaQueueTaskState misaRiaQueueTaskState) throws MisaRiaQueueManagerServiceException, Exception {
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(2, LogMode.DEBUG,
                    "successfully set task status:" + misaRiaQueueTaskState + " for task id:" + taskId);
        }

        try {
            // Only MisaRiaQueueManagerException is translated; other exceptions from setTaskStatus
            // propagate as they are.
            misaRiaQueueManager.setTaskStatus(taskId, misaRiaQueueTaskState);
        } catch (MisaRiaQueueManagerException e) {
            throw new MisaRiaQueueManagerServiceException("an error occurred during setting task:" + taskId +
                    " status:" + misaRiaQueueTaskState + " caused by:", e);
        }
    }

    @Override
    public MisaRiaQueueTaskState getTaskStatusType(String taskId, String queueName) throws MisaRiaQueueTaskStatusTypeNotFoundException, Exception {
        // An unknown queue surfaces as MisaRiaQueueManagerServiceException, a missing status as
        // MisaRiaQueueTaskStatusTypeNotFoundException.
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        try {
            // Delegates the lookup to the queue manager; a missing status arrives as
            // MisaRiaQueueManagerTaskStatusNotFoundException and is rethrown below.
            return misaRiaQueueManager.getTaskStatus(taskId);
        } catch (MisaRiaQueueManagerTaskStatusNotFoundException e) {
            throw new MisaRiaQueueTaskStatusTypeNotFoundException("an error occurred during getting task:" + taskId +
                    " status caused by:", e);
        }
    }

    @Override
    public void removeAllTaskInformation(String taskId, String queueName) throws MisaRiaQueueManagerServiceException, Exception {
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        try {
            // Delegates removal of everything the manager holds for this task id. The debug log is
            // written only if that call returns without throwing.
            misaRiaQueueManager.removeAllTaskInformation(taskId);
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(4, LogMode.DEBUG,
                        "successfully removed all task information for task id:" + taskId);
            }
        } catch (MisaRiaQueueManagerException e) {
            throw new MisaRiaQueueManagerServiceException("an error occurred removing all information for task:" + taskId +
                    " caused by:", e);
        }
    }

    @Override
    public <T> T getTaskResult(String taskId, String queueName) throws MisaRiaQueueResultNotFoundException, Exception {
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        try {
            // The cast is unchecked because of erasure: T is chosen by the caller, so a type
            // mismatch appears as a ClassCastException where the caller uses the value, not inside
            // this method.
            T t = (T) misaRiaQueueManager.getTaskResult(taskId);
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(5, LogMode.DEBUG,
                        "successfully get task result for task id:" + taskId);
            }

            return t;
        } catch (MisaRiaQueueManagerTaskResultNotFoundException e) {
            throw new MisaRiaQueueResultNotFoundException("an error occurred during getting task:" + taskId +
                    " result caused by:", e);
        }
    }

    @Override
    public void putTaskResult(String taskId, String queueName, byte[] result) throws MisaRiaQueueManagerServiceException, Exception {
        // A null result makes the whole method a no-op. It even skips the queue check, so a null
        // result with an unknown queue name returns without throwing.
        if (result != null) {
            if (queueManagersMap.get(queueName) == null) {
                throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
            }

            MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
            try {
                // The raw bytes are handed to the manager unchanged, with no deserialisation here.
                misaRiaQueueManager.saveTaskResult(taskId, result);
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(8, LogMode.DEBUG,
                            "successfully put task result for task id:" + taskId);
                }
            } catch (MisaRiaQueueManagerException e) {
                throw new MisaRiaQueueManagerServiceException("an error occurred during saving task:" + taskId +
                        " result caused by:", e);
            }
        }
    }

    @Override
    public void putTaskResultAsException(String taskId, String queueName, MisaRiaExceptionModel misaRiaExceptionModel) throws MisaRiaQueueManagerServiceException, Exception {
        if (queueManagersMap.get(queueName) == null) {
            throw new MisaRiaQueueManagerServiceException("can not find queue by name:" + queueName);
        }

        MisaRiaQueueManagerImpl misaRiaQueueManager = queueManagersMap.get(queueName);
        try {
            // Only the source stack trace of the exception model is passed to the queue manager,
            // which records it against the task id.
            misaRiaQueueManager.handleTaskExecuteException(taskId, misaRiaExceptionModel.getSourceStackTrace());
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(9, LogMode.DEBUG,
                        "successfully handled exception for task id:" + taskId);
            }
        } catch (MisaRiaQueueManagerException e) {
            throw new MisaRiaQueueManagerServiceException("an error occurred during saving task:" + taskId +
                    " result caused by:", e);
        }
    }

    @Override
    public void setBeanName(String name) {
        // Spring calls this before afterPropertiesSet, so the bean name is already set when it is
        // passed to every MisaRiaQueueManagerImpl as its service name.
        this.serviceName = name;
    }

    @Override
    public void destroy() throws Exception {
        // Stops every manager and empties the map, so calls made after destroy fail with the
        // unknown-queue exception.
        closeGracefully();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after setBeanName, so serviceName is already set when the managers are built.
        configureAndStartQueueManagers();
    }

    private void configureAndStartQueueManagers() {
        // Set only when a manager fails to start. The finally block checks it, so the stop-all
        // rollback runs only on that failure and not after each successful start.
        boolean isStartError = false;
        try {
            // The microservice name keys both the delegator and the queue configuration lookups
            // below.
            String microserviceName = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration().getMicroserviceName();

            MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
            MisaRiaDelegatorConfiguration misaRiaDelegatorConfiguration = MisaRiaDelegatorConfigurationManager.produceMisaRiaDelegatorConfiguration(microserviceName);
            // Without queues.yml (the only case its values stay null) there are no queues to start.
            if (misaRiaDelegatorConfiguration.getHowOftenCheckingServerInMillisByDelegator() == null) {
                return;
            }

            //for internal queue manager allways use MisaRiaPriorityLoadBalancerImpl
            MisaRiaLoadBalancer misaRiaLoadBalancer = new MisaRiaPriorityLoadBalancerImpl(misaRiaLogger,
                    misaRiaDelegatorConfiguration.getHowOftenCheckingServerInMillisByDelegator(),
                    misaRiaDelegatorConfiguration.getRepeatsAmountByDelegator(),
                    MisaRiaBalancerType.INNER_MICROSERVICE);

            // The delegator combines the load balancer, the system serializer, the wait time
            // between probes and the repeat count. This single instance is passed to every queue
            // manager.
            misaRiaDelegator = new MisaRiaQueueLoadBalancerDelegatorImpl(misaRiaLoadBalancer, misaRiaSerializer,
                    misaRiaDelegatorConfiguration.getTimeToWaitBetweenRepeatProbeInMillisByDelegator(),
                    misaRiaDelegatorConfiguration.getRepeatsAmountByDelegator());

            // Queue configurations keyed by queue name. An empty map leaves queueManagersMap empty
            // while the delegator still exists.
            Map<String, MisaRiaQueueConfiguration> misaRiaQueueConfigurationMap = MisaRiaQueueConfigurationManager
                    .produceMisaRiaQueuesConfiguration(microserviceName);

            for (Map.Entry<String, MisaRiaQueueConfiguration> entry : misaRiaQueueConfigurationMap.entrySet()) {
                String queueName = entry.getKey();
                MisaRiaQueueConfiguration misaRiaQueueConfiguration = entry.getValue();

                // The keys come from a map, so each queue name gets exactly one manager. Each
                // manager receives its own queue's settings plus the shared serviceName, delegator
                // and logger.
                queueManagersMap.put(queueName,
                        new MisaRiaQueueManagerImpl(queueName, misaRiaQueueConfiguration.getInnerQueuesAmount(),
                                misaRiaQueueConfiguration.getWaitTimeBetweenCheckingTaskReadyToStartInMillis(),
                                misaRiaQueueConfiguration.getStorageClassName(), misaRiaQueueConfiguration.getThreadAmount(),
                                serviceName, misaRiaQueueConfiguration.getMaxSendProbeAmount(),
                                misaRiaQueueConfiguration.getMaxAcceptExceptionAmount(),
                                misaRiaQueueConfiguration.getExceptionStringToRepeat(),
                                misaRiaQueueConfiguration.getGarbageThreadAmount(),
                                misaRiaQueueConfiguration.getHowLongTaskStatusWillBeInATransientStateInMillis(),
                                misaRiaQueueConfiguration.getHowLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis(),
                                misaRiaQueueConfiguration.getHowLongTaskInputShouldBeOnQueueWithoutResultItInMillis(),
                                misaRiaQueueConfiguration.getWaitTimeBetweenCheckingTaskByGarbageManagerInMillis(),
                                misaRiaQueueConfiguration.getGarbageStartDelayInMillis(),
                                misaRiaQueueConfiguration.getDelaySendProcessTaskToExecuteInMillis(),
                                misaRiaDelegator, misaRiaLogger));

                // Logged at INFO for every queue, whatever the current log mode.
                misaRiaLogger.log(11, LogMode.INFO,
                        "queue:" + queueName + " with configuration details: " + misaRiaQueueConfiguration + " was added to queue manager");
            }

            // Starting happens in a second pass, after every manager has been registered, so the
            // rollback below can reach all of them.
            for (Map.Entry<String, MisaRiaQueueManagerImpl> entry : queueManagersMap.entrySet()) {
                String queueName = entry.getKey();

                try {
                    // If this start fails, the finally block stops every manager that reports
                    // isStarted, including those started earlier in this loop. The
                    // IllegalStateException then leaves afterPropertiesSet and fails bean
                    // initialisation; the stopped managers remain in the map.
                    entry.getValue().start();
                } catch (MisaRiaQueueManagerException e) {
                    isStartError = true;
                    throw new IllegalStateException("an error occurred during starting queue manager for queue:" + queueName +
                            " caused by:", e);
                } finally {
                    if (isStartError) {
                        for (Map.Entry<String, MisaRiaQueueManagerImpl> __entry : queueManagersMap.entrySet()) {
                            MisaRiaQueueManagerImpl _misaRiaQueueManager = __entry.getValue();
                            if (_misaRiaQueueManager.isStarted()) {
                                try {
                                    // A failure to stop one manager is logged, not thrown, so the
                                    // rollback still tries the remaining managers and the original
                                    // start error is the one that propagates.
                                    _misaRiaQueueManager.stop();
                                } catch (MisaRiaQueueManagerException e) {
                                    misaRiaLogger.log(112, LogMode.ERROR,
                                            "an error occurred during stopping (during starting operation) queue manager for queue:" + queueName +
                                                    " caused by:", e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (MisaRiaConfigurationManagerException e) {
            // Configuration lookup failures become an unchecked IllegalStateException, which also
            // fails bean initialisation.
            throw new IllegalStateException("an unexpected error occurred during configuring and starting queue managers caused by:", e);
        }
    }

    private void closeGracefully() throws Exception {
        // Each stop failure is logged and the loop continues, so one failing manager does not keep
        // the others running.
        for (MisaRiaQueueManagerImpl misaRiaQueueManager : queueManagersMap.values()) {
            try {
                misaRiaQueueManager.stop();
            } catch (MisaRiaQueueManagerException e) {
                misaRiaLogger.log(13, LogMode.ERROR,
                        "an error occurred during stopping MisaRiaQueueManager caused by:", e);
            }
        }

        // The map is cleared only after every stop has been attempted. Afterwards every operation
        // throws the unknown-queue exception.
        queueManagersMap.clear();
    }
}
