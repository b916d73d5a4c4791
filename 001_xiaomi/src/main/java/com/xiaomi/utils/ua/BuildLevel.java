/*
 * Build levels that UserAgent sets from the codes A, B or S.
 */
package com.xiaomi.utils.ua;

public enum BuildLevel {
    Unknown,
    Alpha,
    Beta,
    Stable
}
