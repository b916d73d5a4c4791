package com.xiaomi.miliao.common;

/**
 * Visit objects.
 *
 * @param <Type>
 *            The value type.
 * @param <Result>
 *            The result type.
 * @param <E>
 *            Exception.
 */
public interface Visitor<Type, Result, E extends Exception> {

    /**
     * Visits the object.
     *
     * @param data
     *            The value type.
     * @return Returns the result type.
     * @throws E
     *             The exception of this visit object.
     */
    Result visit(Type data) throws E;
}
