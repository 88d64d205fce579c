/*
 * A single primitive switch read through isServerNameEnable; it reads false whenever it was never
 * set.
 */
package com.misaria.common.configuration.main.entrypointssecureinfo;

/**
 * ENTRY_POINTS_SECURE_INFO section of main.yml: whether the entry points reveal the main
 * server's name in their answers.
 */
public class MisaRiaMainServerEntryPointsSecureInfo {

    private boolean serverNameEnable;

    public boolean isServerNameEnable() {
        return serverNameEnable;
    }

    public void setServerNameEnable(boolean serverNameEnable) {
        this.serverNameEnable = serverNameEnable;
    }
}
