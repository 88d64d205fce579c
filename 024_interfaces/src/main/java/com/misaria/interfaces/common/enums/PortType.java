/*
 * Selects which server port a connection targets; the information port has no constant here.
 */
package com.misaria.interfaces.common.enums;

/**
 * The port of a server that a connection is opened to.
 */
public enum PortType {
    JLRMC,
    QUEUE,
    TRANSMISSION
}
