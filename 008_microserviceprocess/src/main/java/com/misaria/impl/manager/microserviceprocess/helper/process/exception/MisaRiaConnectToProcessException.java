/*
 * Checked exception that only carries a message and, through its second constructor, an underlying
 * cause.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.exception;

public class MisaRiaConnectToProcessException extends Exception {

	public MisaRiaConnectToProcessException(String message) {
		super(message);

	}

	public MisaRiaConnectToProcessException(String message, Throwable cause) {
		super(message, cause);

	}

}
