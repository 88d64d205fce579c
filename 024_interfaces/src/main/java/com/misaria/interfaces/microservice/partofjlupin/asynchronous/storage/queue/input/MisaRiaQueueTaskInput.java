/*
 * Serializable value object for one queued task, with the task id as its identity. The full
 * constructor fills every field for storage. The id-only constructor leaves the others null and
 * serves as a lookup key. Fields are set only by constructors and read through getters, so an
 * input never changes after it is built, though the argument arrays inside are shared, not copied.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A task put on a queue: the target microservice, service and method, the serialized arguments
 * and the caller's input parameter (session, user, locale, ...). Two inputs are equal when their
 * task ids are, so an input made from the id alone finds the stored one.
 */
public class MisaRiaQueueTaskInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    private MisaRiaQueueTaskType misaRiaQueueTaskType;

    private String microserviceName;

    private String serviceName;

    private String methodName;

    /**
     * One byte array per argument, kept as passed; getInput returns the same outer array.
     */
    private byte[][] input;

    private MisaRiaInputParameter misaRiaInputParameter;

    /**
     * Leaves type, names, arguments and parameter null, so use it only for equality lookups; its
     * other getters return null.
     */
    public MisaRiaQueueTaskInput(String taskId) {
        this.taskId = taskId;
    }

    public MisaRiaQueueTaskInput(String taskId, MisaRiaQueueTaskType misaRiaQueueTaskType, String microserviceName,
                                 String serviceName, String methodName, byte[][] input,
                                 MisaRiaInputParameter misaRiaInputParameter) {
        this.taskId = taskId;
        this.misaRiaQueueTaskType = misaRiaQueueTaskType;
        this.microserviceName = microserviceName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.input = input;
        this.misaRiaInputParameter = misaRiaInputParameter;
    }

    public String getTaskId() {
        return taskId;
    }

    public MisaRiaQueueTaskType getMisaRiaQueueTaskType() {
        return misaRiaQueueTaskType;
    }

    public String getMicroserviceName() {
        return microserviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public byte[][] getInput() {
        return input;
    }

    public MisaRiaInputParameter getMisaRiaInputParameter() {
        return misaRiaInputParameter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test, so a subclass instance with the same id also compares equal.
        if (!(o instanceof MisaRiaQueueTaskInput)) {
            return false;
        }
        // Compares only task ids, so two inputs with the same id but different methods or
        // arguments are equal. Two inputs with null ids are equal too, since Objects.equals(null,
        // null) is true.
        return Objects.equals(taskId, ((MisaRiaQueueTaskInput) o).taskId);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals; a null id hashes to 0.
        return Objects.hashCode(taskId);
    }

    @Override
    public String toString() {
        // Prints the argument count, not the bytes: three arguments show as arguments=3, and a
        // null array as arguments=0.
        return "MisaRiaQueueTaskInput{taskId=" + taskId + ", misaRiaQueueTaskType=" + misaRiaQueueTaskType
                + ", microserviceName=" + microserviceName + ", serviceName=" + serviceName
                + ", methodName=" + methodName + ", arguments=" + (input == null ? 0 : input.length) + "}";
    }
}
