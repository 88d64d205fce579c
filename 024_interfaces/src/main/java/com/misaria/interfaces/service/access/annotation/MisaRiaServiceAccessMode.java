/*
 * Kept at runtime so the access mode can be read by reflection when a call comes in; @Inherited
 * lets a subclass take the mode of an annotated superclass.
 */
package com.misaria.interfaces.service.access.annotation;

import com.misaria.interfaces.service.access.enums.MisaRiaServiceAccessModeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean class with its access mode. A bean without it is public.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MisaRiaServiceAccessMode {

    MisaRiaServiceAccessModeEnum mode();
}
