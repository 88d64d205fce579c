/*
 * Pairs an argument value with its name so that both can be passed around together; both are set
 * once and only read after that.
 */
package com.misaria.impl.util.classes;

public class MisaRiaCheckNullablePair
{
	private Object arg;
	private String argName;
	
	public MisaRiaCheckNullablePair( Object arg, String argName )
	{
		this.arg = arg;
		this.argName = argName;
	}

	public Object getArg()
	{
		return arg;
	}

	public String getArgName()
	{
		return argName;
	}
	
}
