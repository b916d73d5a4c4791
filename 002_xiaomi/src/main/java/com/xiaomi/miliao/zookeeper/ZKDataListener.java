/*
 * Combines both callbacks; ZKClient subscribes a separate adapter for each role.
 */
package com.xiaomi.miliao.zookeeper;

public interface ZKDataListener<T> extends ZKDataDeleteListener, ZKDataChangeListener<T> {

}
