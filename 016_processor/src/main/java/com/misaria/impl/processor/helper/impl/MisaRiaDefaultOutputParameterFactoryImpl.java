/*
 * Default factory that hands out plain MisaRiaOutputParameter objects through one shared instance.
 * getInstance always returns the same eagerly created factory, and each produce call builds a
 * fresh parameter.
 */
package com.misaria.impl.processor.helper.impl;

import com.misaria.impl.processor.helper.MisaRiaOutputParameterFactory;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

public class MisaRiaDefaultOutputParameterFactoryImpl implements MisaRiaOutputParameterFactory<MisaRiaOutputParameter> {

	private static MisaRiaDefaultOutputParameterFactoryImpl instance = new MisaRiaDefaultOutputParameterFactoryImpl();
	
	public static MisaRiaDefaultOutputParameterFactoryImpl getInstance() {
		return instance;
	}
	
	@Override
	public MisaRiaOutputParameter produceMisaRiaOutputParameter() {
		return new MisaRiaOutputParameter();
	}

}
