/*
 * Checked exception that carries only a message, with no cause, so every detail has to go into the
 * text.
 */
package com.misaria.impl.service.sequencer.exception;

/**
 * A sequence of services on a DTO could not be run as configured (wrong element, wrong
 * arguments, missing method).
 */
public class MisaRiaServiceSequencerException extends Exception {

    public MisaRiaServiceSequencerException(String mess) {
        super(mess);
    }
}
