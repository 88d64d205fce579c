package com.misaria.interfaces.listener.threadpool;

/**
 * Something that a native server keeps a list of, to be told about its thread pool. The servers
 * only store the listeners; no event is defined.
 */
public interface MisaRiaThreadPoolListener {
}
