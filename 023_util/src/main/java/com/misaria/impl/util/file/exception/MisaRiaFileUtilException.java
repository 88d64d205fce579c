package com.misaria.impl.util.file.exception;

/**
 * Checked exception used as common exception of file util
 */
public class MisaRiaFileUtilException extends Exception {

    /*------------ INHERITED EXCEPTION CONSTRUCTORS ------------------------------*/

    public MisaRiaFileUtilException(String s) {
        super(s);
    }

    /**
     * This keeps the cause so callers can reach the underlying failure.
     */
    public MisaRiaFileUtilException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
