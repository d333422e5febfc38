/*
 * Marks a method with a required permission name, an optional description and optional
 * sub-permission names, kept at runtime for reflection; permissionPath remains only as a
 * deprecated attribute.
 */
package com.jaltatro.auth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 扫描权限注解，使用方法的上，来添加权限
 */
@Documented
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ScanPermission {

    String permissionName();

    String permissionDesc() default "";

    String[] subPermissions() default {};

    @Deprecated
    String permissionPath() default "";

}
