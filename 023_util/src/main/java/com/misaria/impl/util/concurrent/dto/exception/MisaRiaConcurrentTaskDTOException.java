package com.misaria.impl.util.concurrent.dto.exception;

/**
 * Class description:
 * Exception that can be thrown during using MisaRiaConcurrentTaskDTO object
 *
 */
public class MisaRiaConcurrentTaskDTOException extends RuntimeException {

    /**
     * @param cause cause that is associated with exception
     */
    public MisaRiaConcurrentTaskDTOException(Throwable cause) {

        // Unchecked, so callers need not declare it; the cause stays available through getCause.
        super(cause);
    }
}
