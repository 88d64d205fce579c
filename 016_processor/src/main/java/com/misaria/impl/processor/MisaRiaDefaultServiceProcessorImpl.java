package com.misaria.impl.processor;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.processor.strategy.MisaRiaServiceProcessorInvokeStrategy;
import com.misaria.impl.processor.strategy.impl.MisaRiaDebugServiceProcessorInvokeStrategyImpl;
import com.misaria.impl.processor.strategy.impl.MisaRiaDefaultServiceProcessorInvokeStrategyImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;

/**
 * Runs each call through an invoke strategy that is chosen once, at construction, from the system
 * logger's mode.
 */
public class MisaRiaDefaultServiceProcessorImpl implements MisaRiaServiceProcessor{
	
	/**
	 * system logger
	 */
	protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
	/**
	 * MisaRiaApplicationContainer
	 */
	protected MisaRiaApplicationContainer misaRiaApplicationContainer;
	/**
	 * MisaRiaServiceProcessorInvokeStrategy
	 */
	protected MisaRiaServiceProcessorInvokeStrategy misaRiaServiceProcessorInvokeStrategy;
	
	/**
	 * default constructor - chooses the debug invoke strategy when the logger is in DEBUG mode
	 */
	public MisaRiaDefaultServiceProcessorImpl()
	{
		// The mode is read only here, so a later change of log mode does not switch the strategy.
		if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG))
			misaRiaServiceProcessorInvokeStrategy=new MisaRiaDebugServiceProcessorInvokeStrategyImpl();
		else
			misaRiaServiceProcessorInvokeStrategy=new MisaRiaDefaultServiceProcessorInvokeStrategyImpl();	
	}

	/* (non-Javadoc)
	 * @see com.misaria.interfaces.processor.MisaRiaServiceProcessor#before()
	 */
	@Override
	public void before() {
		
		// Requires setMisaRiaApplicationContainer to have been called first; with a null container
		// this throws NullPointerException.
		if(!MisaRiaUtil.hasExpectedInterface(misaRiaApplicationContainer.getClass(), MisaRiaBeanConfiguration.class)&&
		   !MisaRiaUtil.hasExpectedMethod(misaRiaApplicationContainer.getClass().getSuperclass(), "hasBeanRemoteAccess", new Class[]{String.class}))
			throw new IllegalArgumentException("application factory:"+this.misaRiaApplicationContainer+" is not a MisaRiaBeanConfiguration instance but must be");

	}

	/* (non-Javadoc)
	 * @see com.misaria.interfaces.processor.MisaRiaServiceProcessor#after()
	 */
	@Override
	public void after() {

	}

	/* (non-Javadoc)
	 * @see com.misaria.interfaces.processor.MisaRiaServiceProcessor#invoke(com.misaria.interfaces.common.to.MisaRiaInputParameter)
	 */
	@Override
	public MisaRiaOutputParameter invoke(
			MisaRiaInputParameter misaRiaInputParameter) {
		
		// No checks here; a null input is handled by the strategy.
		return misaRiaServiceProcessorInvokeStrategy.invoke(misaRiaInputParameter);
	}

	public void setMisaRiaApplicationContainer(
			MisaRiaApplicationContainer misaRiaApplicationContainer) {
		
		// This container is used only by before(); it is not passed to the strategy, which takes
		// its own from MisaRiaSystemContainer.
		this.misaRiaApplicationContainer=misaRiaApplicationContainer;		
	}

}
