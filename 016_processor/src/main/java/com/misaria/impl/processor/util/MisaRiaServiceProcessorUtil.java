/*
 * Checks by linear scan whether a permission name equals any entry in an array of allowed names.
 */
package com.misaria.impl.processor.util;

import com.misaria.interfaces.common.exception.base.ext.MisaRiaPermissionException;

public class MisaRiaServiceProcessorUtil {
    /**
     * Returns true at the first exact, case-sensitive match; an empty array gives false.
     */
    public static boolean isPermission(String permissionName, String[] permissionNames) throws MisaRiaPermissionException {
        for (String expectedPermissionName : permissionNames) {
            if (expectedPermissionName.equals(permissionName)) {
                return true;
            }
        }
        return false;
    }
}
