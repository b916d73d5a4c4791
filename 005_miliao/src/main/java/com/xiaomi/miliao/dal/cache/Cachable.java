/*
 * Runtime-retained annotation, allowed only on methods, that names a cache namespace, a cache key
 * and the CacheClient implementation to use.
 */
package com.xiaomi.miliao.dal.cache;

import com.xiaomi.miliao.dal.CacheClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For method annotation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cachable {
    String namespace();

    String cacheKey();

    Class<? extends CacheClient> cacheImplClass();
}
