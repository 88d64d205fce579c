/*
 * Checked exception that only carries a message and, through its second constructor, an underlying
 * cause.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.exception;

public class MisaRiaCommandReadTimeoutException extends Exception {

	public MisaRiaCommandReadTimeoutException(String message) {
		super(message);

	}

	public MisaRiaCommandReadTimeoutException(String message, Throwable cause) {
		super(message, cause);

	}

}
