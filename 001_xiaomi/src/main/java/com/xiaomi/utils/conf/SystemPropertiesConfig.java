/*
 * Runtime annotation for types that sets a reload period and its time unit.
 */
package com.xiaomi.utils.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Check System.getProperties periodically and load properties
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemPropertiesConfig {
    /**
     * Counted in the unit below, so together the defaults mean one minute.
     */
    int reloadPeriod() default 1;

    TimeUnit unit() default TimeUnit.MINUTES;
}
