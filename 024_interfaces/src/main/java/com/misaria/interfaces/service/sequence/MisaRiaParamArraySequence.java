/*
 * Each step maps an argument array to a new array, so steps can be chained one after another.
 */
package com.misaria.interfaces.service.sequence;

/**
 * A step of a sequencer that turns the argument array into a new one (for example text into
 * objects before the call, objects into text after it).
 */
public interface MisaRiaParamArraySequence {

    Object[] sequence(Object... args) throws Throwable;
}
