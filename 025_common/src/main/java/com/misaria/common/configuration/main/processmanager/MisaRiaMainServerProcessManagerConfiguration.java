/*
 * Holds two process manager values beside the objects for its two keepers. The keeper objects are
 * not created here, so each getter returns null until its setter has run, and a reader must check
 * for that before following it. The boolean and the int read false and 0 when unset.
 */
package com.misaria.common.configuration.main.processmanager;

import com.misaria.common.configuration.main.processmanager.jvmmemoryerrorskeeper.MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
import com.misaria.common.configuration.main.processmanager.osprocesseskeeper.MisaRiaProcessManagerOSProcessesKeeperConfiguration;

/**
 * PROCESS_MANAGER section of main.yml: the microservice process manager's settings and its two
 * keepers.
 */
public class MisaRiaMainServerProcessManagerConfiguration {

    /**
     * Primitive, so it reads false when the section omits it.
     */
    private boolean checkAvailableOSMemoryOnMicroservicesStart;
    /**
     * Stored as given; zero, negative or very large offsets are not rejected here.
     */
    private int microservicesPortOffset;
    /**
     * Both keeper references start null and get no default instance, unlike the load balancer's
     * external connections.
     */
    private MisaRiaProcessManagerOSProcessesKeeperConfiguration misaRiaProcessManagerOSProcessesKeeperConfiguration;
    private MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;

    public boolean isCheckAvailableOSMemoryOnMicroservicesStart() {
        return checkAvailableOSMemoryOnMicroservicesStart;
    }

    public void setCheckAvailableOSMemoryOnMicroservicesStart(boolean checkAvailableOSMemoryOnMicroservicesStart) {
        this.checkAvailableOSMemoryOnMicroservicesStart = checkAvailableOSMemoryOnMicroservicesStart;
    }

    public int getMicroservicesPortOffset() {
        return microservicesPortOffset;
    }

    public void setMicroservicesPortOffset(int microservicesPortOffset) {
        this.microservicesPortOffset = microservicesPortOffset;
    }

    public MisaRiaProcessManagerOSProcessesKeeperConfiguration getMisaRiaProcessManagerOSProcessesKeeperConfiguration() {
        return misaRiaProcessManagerOSProcessesKeeperConfiguration;
    }

    public void setMisaRiaProcessManagerOSProcessesKeeperConfiguration(
            MisaRiaProcessManagerOSProcessesKeeperConfiguration misaRiaProcessManagerOSProcessesKeeperConfiguration) {
        this.misaRiaProcessManagerOSProcessesKeeperConfiguration = misaRiaProcessManagerOSProcessesKeeperConfiguration;
    }

    public MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration() {
        return misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
    }

    public void setMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration(
            MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration) {
        this.misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration = misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
    }
}
