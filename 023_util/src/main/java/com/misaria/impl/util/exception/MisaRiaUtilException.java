/*
 * Checked exception carrying a message and, optionally, a cause, both forwarded unchanged to
 * Exception.
 */
package com.misaria.impl.util.exception;

public class MisaRiaUtilException extends Exception
{
    public MisaRiaUtilException( String message, Throwable th )
    {
        super( message, th );
    }

    public MisaRiaUtilException( String message )
    {
        super( message );
    }
}
