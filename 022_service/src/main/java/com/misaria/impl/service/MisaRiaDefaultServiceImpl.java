package com.misaria.impl.service;

import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.service.MisaRiaService;
import com.misaria.interfaces.service.support.MisaRiaPermissionResolver;

/**
 * default service implementation and marker class - implements  {@link com.misaria.interfaces.service.MisaRiaService} and
 * marked as {@link com.misaria.interfaces.service.support.MisaRiaPermissionResolver}
 */

@Deprecated
public class MisaRiaDefaultServiceImpl implements MisaRiaService,MisaRiaPermissionResolver {

    /**
     * name of permission
     */
    private String permissionName;

    /**
     * The logger is looked up once, when the instance is created, and kept for every later call.
     */
    protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    /**
     * default implementation - only logs invocation in debug mode
     * @param misaRiaServiceDTO
     * @throws Throwable
     */
    public void before(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
        // Only logs when the mode is DEBUG; in any other mode this method does nothing.
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(1, LogMode.DEBUG , "default before(MisaRiaServiceDTO misaRiaServiceDTO) method was invoked");
        }
    }

    /**
     * default implementation - only logs invocation in debug mode
     * @param misaRiaServiceDTO
     * @throws Throwable
     */
    public void doService(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(2, LogMode.DEBUG , "default doService(MisaRiaServiceDTO misaRiaServiceDTO) method was invoked");
        }
    }

    /**
     * default implementation - only logs invocation in debug mode
     *
     * @param misaRiaServiceDTO
     * @throws Throwable
     */
    public void after(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(3, LogMode.DEBUG, "default after(MisaRiaServiceDTO misaRiaServiceDTO) method was invoked");
        }
    }

    /**
     * get permission name assigned to service
     * @return String
     */
    public String getPermissionName() {
        // Null until setPermissionName is called. The sequencers read this through
        // MisaRiaPermissionResolver before they run before() on the service.
        return permissionName;
    }

    /**
     * set permission name assigned to service
     * @param permissionName
     */
    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }
}
