/*
 * Callback given the path of a watched node once it is deleted.
 */
package com.xiaomi.miliao.zookeeper;

public interface ZKDataDeleteListener {
    public void onDeleted(final String path);
}
