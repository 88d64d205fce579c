/*
 * Three values for the process keeper: an on/off flag, an interval in milliseconds and a log
 * directory string, all stored without checks.
 */
package com.misaria.common.configuration.main.processmanager.osprocesseskeeper;

/**
 * PROCESS_MANAGER.OS_PROCESSES_KEEPER section of main.yml: whether and how often the keeper
 * checks that microservice processes are alive, and where it logs the restarts.
 */
public class MisaRiaProcessManagerOSProcessesKeeperConfiguration {

    private boolean checkOSProcessAlive;
    /**
     * Shares its name with the field in the memory errors keeper but is a separate value, so the
     * two keepers can run at different intervals.
     */
    private int howOftenCheckingProcessInMillis;
    /**
     * String path, null until set, with no existence check.
     */
    private String logPath;

    public boolean isCheckOSProcessAlive() {
        return checkOSProcessAlive;
    }

    public void setCheckOSProcessAlive(boolean checkOSProcessAlive) {
        this.checkOSProcessAlive = checkOSProcessAlive;
    }

    public int getHowOftenCheckingProcessInMillis() {
        return howOftenCheckingProcessInMillis;
    }

    public void setHowOftenCheckingProcessInMillis(int howOftenCheckingProcessInMillis) {
        this.howOftenCheckingProcessInMillis = howOftenCheckingProcessInMillis;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }
}
