/*
 * Callback given a node's path and its new data, deserialized to T.
 */
package com.xiaomi.miliao.zookeeper;

public interface ZKDataChangeListener<T> {

    public void onChanged(final String path, final T data);
}
