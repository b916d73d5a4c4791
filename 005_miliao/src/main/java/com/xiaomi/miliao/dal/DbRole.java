package com.xiaomi.miliao.dal;

/**
 * The role of a database connection.
 */
public enum DbRole {
    /** Reads and writes. */
    MASTER,
    /** Reads only; a table without slaves reads from its master. */
    SLAVE
}
