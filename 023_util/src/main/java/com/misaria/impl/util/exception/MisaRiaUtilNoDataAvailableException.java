package com.misaria.impl.util.exception;

/**
 * Extends MisaRiaUtilException, so catching the base type also catches this.
 */
public class MisaRiaUtilNoDataAvailableException extends MisaRiaUtilException
{
    public MisaRiaUtilNoDataAvailableException( String message, Throwable th )
    {
        super( message, th );
    }

    public MisaRiaUtilNoDataAvailableException( String message )
    {
        super( message );
    }
}
