/*
 * Runtime annotation on a class that names the IConfigProvider implementation supplying its
 * configuration.
 */
package com.xiaomi.utils.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provide a configuration way for one class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigProvider {
    Class<? extends IConfigProvider> provider();
}
