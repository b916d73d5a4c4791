package com.xiaomi.miliao.common;

/**
 * Predicate interface.
 *
 * @param <TValue>
 *            The type of the parameter to evaluate.
 */
public interface Predicate<TValue> {

    /**
     * Evaluates whether the specified value is true.
     *
     * @param value
     *            The value to be evaluated.
     * @return Returns the result of the evaluation; True or false.
     */
    boolean evaluate(TValue value);

    /**
     * A predicate which always evaluates to true.
     *
     * @param <TValue>
     *            The type of the parameter to evaluate.
     */
    static class AlwaysTrue<TValue> implements Predicate<TValue> {

        @Override
        public boolean evaluate(TValue value) {
            return true;
        }
    }

    /**
     * A predicate which always evaluates to false.
     *
     * @param <TValue>
     *            The type of the parameter to evaluate.
     */
    static class AlwaysFalse<TValue> implements Predicate<TValue> {

        @Override
        public boolean evaluate(TValue value) {
            return false;
        }
    }
}
