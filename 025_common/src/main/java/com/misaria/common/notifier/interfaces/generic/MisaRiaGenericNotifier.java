/*
 * Two callbacks, start and stop, that the generic notifier manager calls on every notifier
 * registered with it.
 */
package com.misaria.common.notifier.interfaces.generic;

/**
 * Something inside a microservice that must start after the microservice is up and stop before
 * it goes down; it registers itself with the MisaRiaGenericNotifierManager.
 */
public interface MisaRiaGenericNotifier {

    void startGenericNotifier();

    void stopGenericNotifier();
}
