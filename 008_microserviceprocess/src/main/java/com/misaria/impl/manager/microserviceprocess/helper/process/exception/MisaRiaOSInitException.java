/*
 * Checked exception that can carry, besides a message and optional cause, a Process and a process
 * id string, so a catcher can still reach the process the failure concerns.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.exception;

public class MisaRiaOSInitException extends Exception {

	private Process process;
	private String processId;

	/**
	 * Both process fields are filled only by this constructor and the one taking a cause; the two
	 * message-only forms below leave them null.
	 */
	public MisaRiaOSInitException(String message, Process process, String processId) {
		super(message);

		this.process = process;
		this.processId = processId;

	}

	public MisaRiaOSInitException(String message, Throwable cause, Process process, String processId) {
		super(message, cause);
		this.process = process;
		this.processId = processId;

	}

	/**
	 * Getters return null after this constructor unless a setter is called later, so callers must
	 * check before using the process.
	 */
	public MisaRiaOSInitException(String message) {
		super(message);

	}

	public MisaRiaOSInitException(String message, Throwable cause) {
		super(message, cause);

	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

}
