package com.xiaomi.miliao.common;

import org.apache.commons.lang.Validate;

/**
 * Represents a contiguous range of values.<br/>
 * The range indicated by this class contains its lower bound but not its upper bound.
 * 
 * @param <T>
 *            The type of the value to indicate a range.
 */
public class Range<T extends Comparable<T>> {

    public static <T extends Comparable<T>> Range<T> create(T lower, T upper) {
        return new Range<T>(lower, upper);
    }

    private T lower;
    private T upper;

    /**
     * The lower bound must be less than or equal to the higher one.
     * 
     * @param lower
     *            The lower bound of the range.
     * @param upper
     *            The upper bound of the range.
     */
    public Range(T lower, T upper) {
        Validate.notNull(upper, "upper is null");
        Validate.notNull(lower, "lower is null");
        Validate.isTrue(lower.compareTo(upper) <= 0, "lower cannot be greater than upper");

        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Gets the lower bound of this range.
     * 
     * @return The lower bound.
     */
    public T getLowerBound() {
        return this.lower;
    }

    /**
     * Gets the upper bound of this range.
     * 
     * @return The upper bound.
     */
    public T getUpperBound() {
        return this.upper;
    }

    /**
     * Checks whether the specified value is in the range of [lower, upper).
     * 
     * @param value
     *            The value to check.
     * @return Returns true if it is.
     */
    public boolean contains(T value) {
        Validate.notNull(value, "value is null");
        return this.lower.compareTo(value) <= 0 && this.upper.compareTo(value) > 0;
    }

    @Override
    public String toString() {
        return "[" + this.lower + "," + this.upper + ")";
    }
}
