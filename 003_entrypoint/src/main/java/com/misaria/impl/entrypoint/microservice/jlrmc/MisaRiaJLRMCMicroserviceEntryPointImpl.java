/*
 * JLRMC entry point that hands each accepted socket to a pluggable MisaRiaInvokeServiceStrategy.
 * Requests run in the current thread unless another strategy is given to the constructor.
 * Lifecycle calls, silent-mode flags and the serialization type are forwarded to that strategy,
 * and the service processor set on the base class is passed along with every socket.
 */
package com.misaria.impl.entrypoint.microservice.jlrmc;

import com.misaria.impl.entrypoint.microservice.base.MisaRiaBaseAbstractMicroserviceEntryPoint;
import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.MisaRiaInvokeServiceStrategy;
import com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.MisaRiaInvokeServiceStrategyInCurrentThreadImpl;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

public class MisaRiaJLRMCMicroserviceEntryPointImpl extends MisaRiaBaseAbstractMicroserviceEntryPoint {

	protected MisaRiaInvokeServiceStrategy misaRiaInvokeServiceStrategy;

	public void start(){
		super.start();
		misaRiaInvokeServiceStrategy.start();
	}

	public void stop(){
		misaRiaInvokeServiceStrategy.stop();
	}

	public MisaRiaJLRMCMicroserviceEntryPointImpl(
			MisaRiaInvokeServiceStrategy misaRiaInvokeServiceStrategy) {
		this.misaRiaInvokeServiceStrategy = misaRiaInvokeServiceStrategy;
	}

	public MisaRiaJLRMCMicroserviceEntryPointImpl() {
		this.misaRiaInvokeServiceStrategy = new MisaRiaInvokeServiceStrategyInCurrentThreadImpl();

	}

    public void doEntry(Socket socket, String serverName) {
		// The processor field is read on every call, so the value last stored through
		// setMisaRiaServiceProcessor is the one used.
		misaRiaInvokeServiceStrategy.invokeService(socket, misaRiaServiceProcessor);

    }

	@Override
	public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
		misaRiaInvokeServiceStrategy.setSilentErrorMessageMode(isSilentErrorMessageMode);
	}

	@Override
	public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
		misaRiaInvokeServiceStrategy.setSilentStackTraceMode(isSilentStackTraceMode);
	}

	@Override
	public void setSerializationType(MisaRiaSerializationType misaRiaSerializationType) {
		super.setSerializationType(misaRiaSerializationType);
		// The base call swaps the serialization strategy object before the type is passed on to
		// the invoke strategy.
		misaRiaInvokeServiceStrategy.setSerializationStrategy(misaRiaSerializationType);
	}

	@Override
	public MisaRiaEntryPointType getMisaRiaEntryPointType() {
		// Always JLRMC, whatever value was stored through setMisaRiaEntryPointType.
		return MisaRiaEntryPointType.JLRMC;
	}

}
