/*
 * Callback shapes that take zero, one or two arguments and return nothing.
 */
package com.xiaomi.miliao.common;

/**
 * Action interface.
 */
public interface Action {

    public interface P0 {
        void call();
    }

    public interface P1<T> {
        void call(T arg);
    }

    public interface P2<T1, T2> {
        void call(T1 arg1, T2 arg2);
    }
}
