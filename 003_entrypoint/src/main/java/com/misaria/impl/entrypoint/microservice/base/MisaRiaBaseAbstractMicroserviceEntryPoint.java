/*
 * Shared base for microservice entry points. It holds the serialization type, the service
 * processor and the entry point type set through the MisaRiaEntryPoint setters, and it picks a
 * serialization strategy object from the serialization type. It takes its logger and serializer
 * from the MisaRiaSystemContainer singleton when an instance is created. The silent-mode setters
 * and start/stop do nothing here, so subclasses that need them override them.
 */
package com.misaria.impl.entrypoint.microservice.base;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.entrypoint.streategy.serialization.impl.defaults.MisaRiaDefaultEntryPointSerializationStrategyImpl;
import com.misaria.impl.entrypoint.streategy.serialization.impl.secure.MisaRiaSecureEntryPointSerializationStrategyImpl;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.entrypoint.strategy.serialization.MisaRiaEntryPointSerializationStrategy;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

public abstract class MisaRiaBaseAbstractMicroserviceEntryPoint implements MisaRiaEntryPoint {

	protected MisaRiaSerializationType misaRiaSerializationType;
	protected MisaRiaServiceProcessor misaRiaServiceProcessor;
	/**
	 * Starts as the default strategy, so a strategy object exists even if setSerializationType is
	 * never called, while misaRiaSerializationType stays null until then.
	 */
	protected MisaRiaEntryPointSerializationStrategy misaRiaEntryPointSerializationStrategy = new MisaRiaDefaultEntryPointSerializationStrategyImpl();
	/**
	 * Read from the system container while the object is being constructed, so the logger and
	 * serializer held by the container at that moment are the ones kept in these fields.
	 */
	protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
	protected MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
	protected MisaRiaEntryPointType misaRiaEntryPointType;

	@Override
	public void setSerializationType(MisaRiaSerializationType misaRiaSerializationType) {
		this.misaRiaSerializationType = misaRiaSerializationType;
		switch (misaRiaSerializationType) {
		case DEFAULT:
			misaRiaEntryPointSerializationStrategy = new MisaRiaDefaultEntryPointSerializationStrategyImpl();
			break;
		case SECURE:
			misaRiaEntryPointSerializationStrategy = new MisaRiaSecureEntryPointSerializationStrategyImpl();
			break;
		// Any other type keeps whichever strategy was set before, though the type field above has
		// already been updated.
		default:
			break;

		}
	}

	@Override
	public MisaRiaSerializationType getMisaRiaSerializationType(){
		return misaRiaSerializationType;
	}

	@Override
	public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {
		this.misaRiaServiceProcessor = misaRiaServiceProcessor;
	}

	@Override
	public MisaRiaEntryPointType getMisaRiaEntryPointType() {
		return misaRiaEntryPointType;
	}

	@Override
	public void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType) {
		this.misaRiaEntryPointType = misaRiaEntryPointType;
	}

	@Override
	public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {

	}

	@Override
	public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {

	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}
}
