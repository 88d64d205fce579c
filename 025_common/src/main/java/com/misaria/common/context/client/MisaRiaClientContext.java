package com.misaria.common.context.client;

/**
 * The client side twin of the service context; it is carried from thread to thread with it.
 */
public class MisaRiaClientContext {
}
