/*
 * Marks a class for the ZooKeeper provider: path names the node to read, and autoReload (off by
 * default) keeps the object refilled.
 */
package com.xiaomi.utils.conf.zookeeper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ZookeeperProviderConfig {
    String path();

    boolean autoReload() default false;
}
