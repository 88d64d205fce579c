/*
 * Checked exception that only carries a message and, through its second constructor, an underlying
 * cause.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.exception;

public class MisaRiaProcessHelperException extends Exception {

	public MisaRiaProcessHelperException(String message) {
		super(message);

	}

	public MisaRiaProcessHelperException(String message, Throwable cause) {
		super(message, cause);

	}

}
