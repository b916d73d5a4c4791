/*
 * Declares one generic method that takes a class and an instance of it.
 */
package com.xiaomi.utils.conf;

public interface IConfigProvider {
    <T> void fill(Class<T> clazz, T propObject);
}
