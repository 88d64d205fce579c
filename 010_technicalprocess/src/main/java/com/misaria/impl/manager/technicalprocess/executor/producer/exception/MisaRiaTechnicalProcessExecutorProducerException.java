/*
 * Checked exception for failures while building technical process executors or registering their
 * classes, with an optional cause.
 */
package com.misaria.impl.manager.technicalprocess.executor.producer.exception;

public class MisaRiaTechnicalProcessExecutorProducerException extends Exception {

    public MisaRiaTechnicalProcessExecutorProducerException(String message) {
        super(message);
    }

    public MisaRiaTechnicalProcessExecutorProducerException(String message, Throwable cause) {
        super(message, cause);
    }
}
