/*
 * Holds three Integer settings in a mutable bean with a getter and setter per field; nothing is
 * validated, so each field starts as null until set, and any value, including null, zero or a
 * negative number, is stored exactly as given.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.configuration;

public class MisaRiaDelegatorConfiguration {

    /**
     * These fields have package access, so code in this package can read or write them directly,
     * without the accessors.
     */
    Integer howOftenCheckingServerInMillisByDelegator;
    Integer repeatsAmountByDelegator;
    Integer timeToWaitBetweenRepeatProbeInMillisByDelegator;

    public Integer getHowOftenCheckingServerInMillisByDelegator() {
        return howOftenCheckingServerInMillisByDelegator;
    }

    public void setHowOftenCheckingServerInMillisByDelegator(Integer howOftenCheckingServerInMillisByDelegator) {
        this.howOftenCheckingServerInMillisByDelegator = howOftenCheckingServerInMillisByDelegator;
    }

    public Integer getRepeatsAmountByDelegator() {
        return repeatsAmountByDelegator;
    }

    public void setRepeatsAmountByDelegator(Integer repeatsAmountByDelegator) {
        this.repeatsAmountByDelegator = repeatsAmountByDelegator;
    }

    public Integer getTimeToWaitBetweenRepeatProbeInMillisByDelegator() {
        return timeToWaitBetweenRepeatProbeInMillisByDelegator;
    }

    public void setTimeToWaitBetweenRepeatProbeInMillisByDelegator(Integer timeToWaitBetweenRepeatProbeInMillisByDelegator) {
        this.timeToWaitBetweenRepeatProbeInMillisByDelegator = timeToWaitBetweenRepeatProbeInMillisByDelegator;
    }
}
