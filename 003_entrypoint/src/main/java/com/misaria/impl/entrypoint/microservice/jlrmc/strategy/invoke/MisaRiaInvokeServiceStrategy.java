/*
 * Contract for how an entry point serves one accepted socket: lifecycle hooks, a per-request
 * invokeService call that receives the processor to run, and switches that hide error messages or
 * stack traces in replies.
 */
package com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke;

import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

public interface MisaRiaInvokeServiceStrategy {

	public void start();

	public void stop();

	public void invokeService(Socket remoteSocket, MisaRiaServiceProcessor misaRiaServiceProcessor);

	public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode);

	public void setSilentStackTraceMode(boolean isSilentStackTraceMode);

	public void setSerializationStrategy(MisaRiaSerializationType serializationType);
}
