/*
 * Lets callers obtain a new output parameter of a chosen MisaRiaOutputParameter subtype.
 */
package com.misaria.impl.processor.helper;

import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

public interface MisaRiaOutputParameterFactory<V extends MisaRiaOutputParameter> {
	V produceMisaRiaOutputParameter();
}
