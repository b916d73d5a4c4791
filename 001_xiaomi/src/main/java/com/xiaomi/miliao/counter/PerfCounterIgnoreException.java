/*
 * A type annotation kept at runtime, so reflection on the annotated class can read its list of
 * exception classes.
 */
package com.xiaomi.miliao.counter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解，用在类型上，列出要忽略的异常类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PerfCounterIgnoreException {
	Class<?>[] value();
}
