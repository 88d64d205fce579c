/*
 * Exposes one permission name for the caller's privileges to be checked against.
 */
package com.misaria.interfaces.service.support;

/**
 * A service that asks for a permission: the caller's privilege names must hold it.
 */
public interface MisaRiaPermissionResolver {

    String getPermissionName();
}
