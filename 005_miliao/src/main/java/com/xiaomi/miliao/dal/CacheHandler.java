/*
 * Turns the Cachable or CacheEvict annotation on a DAO method into a cache operation: a Cachable
 * method's value is stored or read under a key, and a CacheEvict method's key is deleted. Each
 * public entry point checks the annotations, builds a concrete key from the annotation's key
 * template and the call's arguments, and creates the configured CacheClient class by reflection
 * with the namespace, key and the method's return type. No state is kept between calls, so every
 * operation works on a freshly built client.
 */
package com.xiaomi.miliao.dal;

import com.xiaomi.miliao.dal.cache.Cachable;
import com.xiaomi.miliao.dal.cache.CacheEvict;

import java.lang.annotation.Annotation;

import org.apache.commons.lang.Validate;

/**
 * handle Cachable and CacheEvict
 * 
 */
class CacheHandler {

    /**
     * update the cache value according annotation {@link Cachable}
     * 
     * @param sqlMethod
     *            sqlMethod
     * @param inputParams
     *            inputParams
     * @param newValue
     *            newvalue
     * @param <T>
     *            new value type
     * @return if updated success
     * @throws DAOException
     *             wrap exception for failure of updating cache
     */
    public static <T> boolean handleCacheUpdate(DAOMethod sqlMethod, Object[] inputParams, T newValue)
            throws DAOException {

        Cachable cache = sqlMethod.getMethod().getAnnotation(Cachable.class);
        if (cache != null) {
            // Cachable is checked first; a method carrying both annotations never gets here
            // because getCacheClient validates through IsMethodCacheEnable and throws.
            return getCacheClient(sqlMethod, newValue, inputParams).update(newValue);
        }

        CacheEvict cacheEvict = sqlMethod.getMethod().getAnnotation(CacheEvict.class);
        if (cacheEvict != null) {
            // The delete ignores newValue, but getCacheClient rejects a non-null value for
            // CacheEvict methods, so callers must pass null when evicting.
            return getCacheClient(sqlMethod, newValue, inputParams).delete();
        }

        // Methods with neither annotation report false, the same result as a failed update.
        return false;
    }

    /**
     * query the cache value according annotation {@link Cachable}
     * 
     * @param sqlMethod
     *            sqlMethod
     * @param inputParams
     *            inputParams
     * @param <T>
     *            new value type
     * @return the cache value, null if can't find it
     * @throws DAOException
     *             wrap exception for failure of query cache
     */
    public static <T> T handleCacheQuery(DAOMethod sqlMethod, Object[] inputParams) throws DAOException {

        Cachable cache = sqlMethod.getMethod().getAnnotation(Cachable.class);
        if (cache != null) {
            // Passing null as the value satisfies the null check that the CacheEvict branch
            // applies; the explicit type witness ties the client to the caller's T.
            return CacheHandler.<T> getCacheClient(sqlMethod, null, inputParams).get();
        }

        // Unannotated methods also yield null, the same result as a cache miss.
        return null;
    }

    /**
     * Misconfiguration does not return false; both annotations together, or an empty cacheKey or
     * namespace, throw IllegalArgumentException from Validate. It returns true when exactly one
     * annotation is present.
     */
    public static <T> boolean IsMethodCacheEnable(DAOMethod sqlMethod) {
        Cachable cache = sqlMethod.getMethod().getAnnotation(Cachable.class);
        CacheEvict cacheEvict = sqlMethod.getMethod().getAnnotation(CacheEvict.class);

        Validate.isTrue(cache == null || cacheEvict == null, "Cachable and CacheEvict can't be used at same time.");

        if (cache != null) {
            Validate.notEmpty(cache.cacheKey(), "cacheKey is required for Cachable");
            Validate.notEmpty(cache.namespace(), "namespace is required for Cachable");
        } else if (cacheEvict != null) {
            Validate.notEmpty(cacheEvict.cacheKey(), "cacheKey is required for CacheEvict");
            Validate.notEmpty(cacheEvict.namespace(), "namespace is required for CacheEvict");
        }

        return cache != null || cacheEvict != null;
    }

    private static <T> CacheClient<T> getCacheClient(DAOMethod sqlMethod, T value, Object[] inputParams) {

        // Running the validation again here makes a misconfigured method fail with
        // IllegalArgumentException before any key is built.
        Validate.isTrue(IsMethodCacheEnable(sqlMethod), "Cachable or CacheEvict is required for " + sqlMethod.getMethod());

        // The method's declared return type becomes the value class handed to the client
        // constructor.
        @SuppressWarnings("unchecked")
        Class<T> returnType = (Class<T>) sqlMethod.getReturnType();

        Cachable cache = sqlMethod.getMethod().getAnnotation(Cachable.class);
        if (cache != null) {
            String concreteKey = getConcreteKey(cache.cacheKey(), sqlMethod, inputParams);
            return getCacheClient(cache.cacheImplClass(), concreteKey, cache.namespace(), returnType);
        }

        CacheEvict cacheEvict = sqlMethod.getMethod().getAnnotation(CacheEvict.class);
        if (cacheEvict != null) {
            Validate.isTrue(value == null, "cache object should be null");

            String concreteKey = getConcreteKey(cacheEvict.cacheKey(), sqlMethod, inputParams);
            return getCacheClient(cacheEvict.cacheImplClass(), concreteKey, cacheEvict.namespace(), returnType);
        }

        // Unreachable in practice, because the validation above requires one of the two
        // annotations.
        throw new UnsupportedOperationException("Never happens");
    }

    private static <T> String getConcreteKey(String keyTemplate, DAOMethod sqlMethod, Object[] params) {
        Annotation[][] annotations = sqlMethod.getMethod().getParameterAnnotations();

        // getParameterAnnotations has one entry per declared parameter, so the argument array must
        // match the method's arity.
        Validate.isTrue(params.length == annotations.length, "all parameters should have SQLParam annotation");

        String concreteKey = keyTemplate;
        boolean matched = false;
        // Example: for the template "user_:uid" and an argument 42 whose SQLParam value is "uid",
        // the key becomes "user_42"; String.replace substitutes every occurrence, and a null
        // argument becomes "null".
        for (int i = 0; i < params.length; i++) {
            SQLParam sqlParam = sqlMethod.findSQLParam(annotations[i]);
            Validate.notNull(sqlParam, String.format("Parameter %d of %s must have SQLParam annotation.", i, sqlMethod));

            String keyToken = ":" + sqlParam.value();
            if (keyTemplate.contains(keyToken)) {
                concreteKey = concreteKey.replace(keyToken, String.valueOf(params[i]));
                matched = true;
            }
        }

        // A template containing no parameter token is rejected, so every cached key varies with at
        // least one argument.
        Validate.isTrue(matched,
                String.format("cacheKey attribute:%s format error. should include a sql parameter to map to different key", keyTemplate));

        return concreteKey;
    }

    // get cache client with reflect
    private static <T> CacheClient<T> getCacheClient(Class<? extends CacheClient> clientClass,
            String key, String namespace, Class<T> valueClass) {
        try {
            // The client class needs a public constructor taking (namespace, key, valueClass) in
            // that order; a missing constructor or a failing one is wrapped in
            // UnsupportedOperationException.
            return clientClass.getConstructor(String.class, String.class, Class.class)
                    .newInstance(namespace, key, valueClass);
        } catch (Exception e) {
            throw new UnsupportedOperationException("class:" + clientClass + " init failed", e);
        }
    }
}
