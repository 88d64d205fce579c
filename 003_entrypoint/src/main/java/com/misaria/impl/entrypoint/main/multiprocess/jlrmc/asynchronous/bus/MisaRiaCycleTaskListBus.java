/*
 * Declares a bus contract with start and stop, task submission that may raise
 * MisaRiaCycleTaskListBusException, and setters supplying the process manager and the input/output
 * converter. MisaRiaAsynchronousBus does not implement it and takes those collaborators as
 * executeTasks arguments.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.exception.MisaRiaCycleTaskListBusException;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;

public interface MisaRiaCycleTaskListBus {

    public void start();

    public void stop();

    public void addTask(MisaRiaAsynchronousTask misaRiaAsynchronousTask) throws MisaRiaCycleTaskListBusException;

    public void setMisaRiaMultiProcessManager(MisaRiaMicroserviceProcessManager misaRiaProcessManager);

    public void setMisaRiaInputOutputConverter(MisaRiaInputOutputConverter misaRiaInputOutputConverter);

}
