package com.xiaomi.miliao.common;

/**
 * represents the object could being stopped.
 */
public interface Stopable {
    /**
     * stop the object.
     */
    public void stop();
}
