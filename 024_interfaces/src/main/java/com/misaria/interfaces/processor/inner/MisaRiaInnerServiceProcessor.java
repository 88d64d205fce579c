/*
 * Offers inner calls in two shapes. The DTO forms let the called bean read and write one shared
 * DTO and return nothing. The varargs forms pass the arguments to the named method and return its
 * result, typed by the caller.
 */
package com.misaria.interfaces.processor.inner;

import com.misaria.interfaces.common.to.MisaRiaServiceDTO;

/**
 * Calls a bean of the same microservice from inside a service call. The plain forms use the
 * current thread's service context (application name, privileges); the WithoutContext forms
 * run without one. Exceptions of the called service are thrown on unchanged.
 */
public interface MisaRiaInnerServiceProcessor {

    /**
     * Declares Throwable so that an exception from the called service reaches the caller exactly
     * as it was raised.
     */
    void invoke(String serviceName, String methodName, MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;

    void invokeWithoutContext(String serviceName, String methodName, MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;

    <T> T invoke(String serviceName, String methodName, Object... args) throws Throwable;

    <T> T invokeWithoutContext(String serviceName, String methodName, Object... args) throws Throwable;
}
