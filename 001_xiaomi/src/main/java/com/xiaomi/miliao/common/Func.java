/*
 * Callback shapes that take zero, one or two arguments and return a value of type R.
 */
package com.xiaomi.miliao.common;

/**
 * Function interface.
 */
public interface Func {

    public interface P0<R> {
        R call();
    }

    public interface P1<R, T> {
        R call(T arg);
    }

    public interface P2<R, T1, T2> {
        R call(T1 arg1, T2 arg2);
    }
}
