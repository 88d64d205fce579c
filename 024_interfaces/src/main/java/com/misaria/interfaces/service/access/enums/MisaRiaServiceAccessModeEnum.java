/*
 * Only two modes, chosen per bean class through the access mode annotation.
 */
package com.misaria.interfaces.service.access.enums;

/**
 * Who may call a bean: PUBLIC, also callers outside the microservice; PRIVATE, only the
 * microservice's own (inner) calls.
 */
public enum MisaRiaServiceAccessModeEnum {
    PUBLIC,
    PRIVATE
}
