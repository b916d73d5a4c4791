package com.xiaomi.miliao.dal;

/**
 * How the partition value of a table is hashed to find its partition.
 */
public enum PartitionType {
    /** The value is a number. */
    NUMBER,
    /** The value is a string, hashed by {@link com.xiaomi.miliao.utils.StringUtil#getDbStringHash(String)}. */
    TEXT,
    /** The value is a hex number, such as 0x1f. */
    BIN,
    /** The table has one partition only. */
    NONE
}
