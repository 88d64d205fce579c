package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.type;

/**
 * Each value pairs an input format with the same output format.
 */
public enum MisaRiaHttpInputOutputConverterType {
	
	//xml input - xml output
	XML,
	
	//json input - json output
	JSON
}
