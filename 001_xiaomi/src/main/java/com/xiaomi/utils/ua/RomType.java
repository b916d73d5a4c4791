/*
 * ROM kinds, each paired in UserAgent with the marker it searches for.
 */
package com.xiaomi.utils.ua;

public enum RomType {
    MIUI,
    MiTV
}
