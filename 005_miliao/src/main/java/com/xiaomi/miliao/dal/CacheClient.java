package com.xiaomi.miliao.dal;

import org.apache.commons.lang.Validate;

/**
 * CacheClient represents a cache channel. Can get and update data to cache.
 * 
 * @param <T>
 *            The value type cached.
 */
public abstract class CacheClient<T> {

    protected final String mNamespace;
    protected final String mKey;
    protected final Class<T> valueClass;

    /**
     * create a CacheClient
     * 
     * @param namespace
     *            namespace to avoid different key confliction
     * @param key
     *            unique key to specify a cache data
     * @param tClass
     *            type of the data, used for deserialize data
     */
    public CacheClient(String namespace, String key, Class<T> tClass) {
        Validate.notEmpty(namespace, "namespace is required for CacheClient");
        Validate.notEmpty(key, "key is required for CacheClient");

        mNamespace = namespace;
        mKey = key;
        valueClass = tClass;
    }

    /**
     * update the cache item.
     * 
     * @param value
     *            the new value
     * @return if the saving operation is ok
     */
    public abstract boolean update(T value);

    /**
     * get cache object. null is returned if the item doesn't exist. So the caller should not
     * rely on this method to check if an object exists.
     * 
     * @return null if the item doesn't exist
     * @throws DAOException
     *             wrap exception for failure of reading cache
     */
    public abstract T get() throws DAOException;

    /**
     * delete the cache, return if the operation is ok.
     * 
     * @return if the operation is ok.
     * @throws DAOException
     *             wrap exception for failure of deleting cache
     */
    public abstract boolean delete() throws DAOException;
}
