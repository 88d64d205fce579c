/*
 * Mutable holder with no synchronization, so one instance should be used by one thread at a time.
 * All three fields start null, and the setters overwrite them without checks.
 */
package com.misaria.common.context.service;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;

/**
 * What a thread serving a request knows of it: the input parameter and the service and method
 * that run now.
 */
public class MisaRiaServiceContext {

    private MisaRiaInputParameter misaRiaInputParameter;
    private String currentlyServiceName;
    private String currentlyMethodName;

    public MisaRiaInputParameter getMisaRiaInputParameter() {
        return misaRiaInputParameter;
    }

    /**
     * Stored by reference, so later changes to the parameter object show through this context.
     */
    public void setMisaRiaInputParameter(MisaRiaInputParameter misaRiaInputParameter) {
        this.misaRiaInputParameter = misaRiaInputParameter;
    }

    public String getCurrentlyServiceName() {
        return currentlyServiceName;
    }

    public void setCurrentlyServiceName(String currentlyServiceName) {
        this.currentlyServiceName = currentlyServiceName;
    }

    public String getCurrentlyMethodName() {
        return currentlyMethodName;
    }

    public void setCurrentlyMethodName(String currentlyMethodName) {
        this.currentlyMethodName = currentlyMethodName;
    }
}
