/*
 * Checked exception that the sequencer strategies throw when a String entry is not X{1} or when no
 * method name is set for a plain service.
 */
package com.misaria.impl.service.sequencer.exception;

public class MisaRiaMultiParamsServiceSequencerException extends Exception {

    public MisaRiaMultiParamsServiceSequencerException(String mess) {
        super(mess);
    }

    public MisaRiaMultiParamsServiceSequencerException(String mess, Throwable t) {
        super(mess, t);
    }
}
