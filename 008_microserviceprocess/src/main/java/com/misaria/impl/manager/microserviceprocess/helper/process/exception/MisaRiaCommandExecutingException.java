/*
 * Checked exception that only carries a message and, through its second constructor, an underlying
 * cause.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.exception;

public class MisaRiaCommandExecutingException extends Exception {

	public MisaRiaCommandExecutingException(String message) {
		super(message);

	}

	public MisaRiaCommandExecutingException(String message, Throwable cause) {
		super(message, cause);

	}

}
