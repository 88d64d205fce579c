/*
 * Envelope for one transmission command. The operation type is fixed at construction and has no
 * setter. The operation's In object is attached afterwards through setInput and stays null until
 * then.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to;

import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;

import java.io.Serializable;

/**
 * A command sent to a microservice's transmission entry point: its operation type and the In
 * object of that operation.
 */
public class MisaRiaMicroserviceTransmissionInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private MisaRiaMicroserviceTransmissionCommandInterpreterOperationType misaRiaMicroserviceTransmissionCommandInterpreterOperationType;
    /**
     * Held as Object so one envelope type can carry any In class; the receiver has to cast it to
     * the class that matches the operation type.
     */
    private Object input;

    /**
     * The only constructor, so every envelope names its operation; a null type is not checked
     * here.
     */
    public MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType misaRiaMicroserviceTransmissionCommandInterpreterOperationType) {
        this.misaRiaMicroserviceTransmissionCommandInterpreterOperationType = misaRiaMicroserviceTransmissionCommandInterpreterOperationType;
    }

    public MisaRiaMicroserviceTransmissionCommandInterpreterOperationType getMisaRiaMicroserviceTransmissionCommandInterpreterOperationType() {
        return misaRiaMicroserviceTransmissionCommandInterpreterOperationType;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    /**
     * Prints the In object through its own toString, so the short texts of the In classes appear
     * here.
     */
    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionInput{operationType=" + misaRiaMicroserviceTransmissionCommandInterpreterOperationType
                + ", input=" + input + "}";
    }
}
