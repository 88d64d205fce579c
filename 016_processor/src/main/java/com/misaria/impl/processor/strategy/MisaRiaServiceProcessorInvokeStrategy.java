/*
 * Declares the single-call contract that turns one service input parameter into one output
 * parameter.
 */
package com.misaria.impl.processor.strategy;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

public interface MisaRiaServiceProcessorInvokeStrategy {

	public MisaRiaOutputParameter invoke(MisaRiaInputParameter misaRiaInputParameter);
}
