/*
 * Checked exception that carries a message and, optionally, the Throwable that caused it to be
 * raised.
 */
package com.misaria.impl.manager.microserviceprocess.helper.processkeeper.exception;

public class MisaRiaProcessKeeperHelperException extends Exception {

    public MisaRiaProcessKeeperHelperException(String msg) {
        super(msg);
    }

    public MisaRiaProcessKeeperHelperException(String msg, Throwable t) {
        super(msg, t);
    }

}
