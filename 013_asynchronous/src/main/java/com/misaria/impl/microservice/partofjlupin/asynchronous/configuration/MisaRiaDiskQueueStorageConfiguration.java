/*
 * Carries eight settings, one String path and seven Integer values, as a mutable bean whose
 * setters store values unchanged and whose getters return them unchanged. There are no defaults,
 * range checks or cross-field checks, so every field stays null until its setter runs. A caller
 * that unboxes a getter result into an int gets a NullPointerException while that field is still
 * unset.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.configuration;

public class MisaRiaDiskQueueStorageConfiguration {
    /**
     * Stored as given: the class neither checks that the path is absolute nor normalises it or
     * tests it against the file system.
     */
    private String absoluteRootPath;
    /**
     * Boxed Integer, so zero, negative and null values are all accepted here; any limit has to be
     * enforced by the code that reads it.
     */
    private Integer maxTasksAmountInSingleDirectory;
    private Integer howOftenCheckingSubdirectoryInMillis;
    private Integer howOftenGenerateHealthCheckFileInMillis;
    private Integer takeControlOfAnotherQueueInMillis;
    /**
     * Unlike its neighbours, this name carries no unit suffix, and the class stores the number
     * without any unit conversion.
     */
    private Integer howLongWaitToTakeControlOfOwnStorage;
    private Integer howOftenCheckAnotherHealthCheckFileInMillis;
    /**
     * Unlike the delegator settings, these fields are private and are reached through the
     * accessors below.
     */
    private Integer maxTimeToHoldNonUseDirectoriesInMilliseconds;

    public String getAbsoluteRootPath() {
        return absoluteRootPath;
    }

    public void setAbsoluteRootPath(String absoluteRootPath) {
        this.absoluteRootPath = absoluteRootPath;
    }

    public Integer getMaxTasksAmountInSingleDirectory() {
        return maxTasksAmountInSingleDirectory;
    }

    public void setMaxTasksAmountInSingleDirectory(Integer maxTasksAmountInSingleDirectory) {
        this.maxTasksAmountInSingleDirectory = maxTasksAmountInSingleDirectory;
    }

    public Integer getHowOftenCheckingSubdirectoryInMillis() {
        return howOftenCheckingSubdirectoryInMillis;
    }

    public void setHowOftenCheckingSubdirectoryInMillis(Integer howOftenCheckingSubdirectoryInMillis) {
        this.howOftenCheckingSubdirectoryInMillis = howOftenCheckingSubdirectoryInMillis;
    }

    public Integer getHowOftenGenerateHealthCheckFileInMillis() {
        return howOftenGenerateHealthCheckFileInMillis;
    }

    public void setHowOftenGenerateHealthCheckFileInMillis(Integer howOftenGenerateHealthCheckFileInMillis) {
        this.howOftenGenerateHealthCheckFileInMillis = howOftenGenerateHealthCheckFileInMillis;
    }

    public Integer getTakeControlOfAnotherQueueInMillis() {
        return takeControlOfAnotherQueueInMillis;
    }

    public void setTakeControlOfAnotherQueueInMillis(Integer takeControlOfAnotherQueueInMillis) {
        this.takeControlOfAnotherQueueInMillis = takeControlOfAnotherQueueInMillis;
    }

    public Integer getHowLongWaitToTakeControlOfOwnStorage() {
        return howLongWaitToTakeControlOfOwnStorage;
    }

    public void setHowLongWaitToTakeControlOfOwnStorage(Integer howLongWaitToTakeControlOfOwnStorage) {
        this.howLongWaitToTakeControlOfOwnStorage = howLongWaitToTakeControlOfOwnStorage;
    }

    public Integer getHowOftenCheckAnotherHealthCheckFileInMillis() {
        return howOftenCheckAnotherHealthCheckFileInMillis;
    }

    public void setHowOftenCheckAnotherHealthCheckFileInMillis(Integer howOftenCheckAnotherHealthCheckFileInMillis) {
        this.howOftenCheckAnotherHealthCheckFileInMillis = howOftenCheckAnotherHealthCheckFileInMillis;
    }

    public Integer getMaxTimeToHoldNonUseDirectoriesInMilliseconds() {
        return maxTimeToHoldNonUseDirectoriesInMilliseconds;
    }

    public void setMaxTimeToHoldNonUseDirectoriesInMilliseconds(Integer maxTimeToHoldNonUseDirectoriesInMilliseconds) {
        this.maxTimeToHoldNonUseDirectoriesInMilliseconds = maxTimeToHoldNonUseDirectoriesInMilliseconds;
    }
}
