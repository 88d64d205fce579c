/*
 * Contract for writing a single line of text to some output.
 */
package com.misaria.impl.util.communication.function;

public interface PrintStreamFunction
{
	public void println( String line );
}
