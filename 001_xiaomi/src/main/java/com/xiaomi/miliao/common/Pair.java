package com.xiaomi.miliao.common;

/**
 * An immutable pair of two values.
 *
 * @param <F>
 *            The type of the first value.
 * @param <S>
 *            The type of the second value.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    /**
     * Creates a pair of the two values.
     *
     * @param first
     *            The first value.
     * @param second
     *            The second value.
     * @return The pair.
     */
    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<F, S>(first, second);
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return this.first;
    }

    public S getSecond() {
        return this.second;
    }
}
