/*
 * Shared constants for counter key limits, type codes, unit labels, path separators, field keys
 * and default group and name values.
 */
package com.xiaomi.common.perfcounter;

/**
 * Constants used by PerfCounter.
 */
public interface PerfCounterConstants {
	public static final int KEY_MAX_LENGTH = 128;

	/**
	 * Type codes are distinct ints from 0 to 4, so they can be compared or switched on directly.
	 */
	public static final int TYPE_AS_IS = 0;
	public static final int TYPE_CPS = 1;
	public static final int TYPE_SIMPLE = 2;
	public static final int TYPE_DYNAMIC = 3;
	public static final int TYPE_EXP = 4;

	public static final String UNIT_SECOND = "秒";
	public static final String UNIT_COUNTER = "次";
	public static final String UNIT_CPS = "CPS";
	public static final String UINT_MS = "ms";

	/**
	 * The same separator in String and char form; the two values must stay equal.
	 */
	public static final String PATH_SEPARATOR_STRING = "-";
	public static final char PATH_SEPARATOR_CHAR = '-';

	public static final String KEY_TYPE = "type";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_VALUE = "value";
	public static final String KEY_REG_EXP = "rexp";
	public static final String KEY_TIME_STAMP = "timestamp";
	public static final String KEY_DATA = "data";

	public static final String DEFAULT_GROUP = "default.group";
	public static final String DEFAULT_NAME = "default";

}
