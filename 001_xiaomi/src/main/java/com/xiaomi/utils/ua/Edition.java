/*
 * Editions that UserAgent matches by exact name from its E field.
 */
package com.xiaomi.utils.ua;

public enum Edition {
    Unknown,
    V4, V5, V6, V7
}
