package com.xiaomi.miliao.utils;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * String helpers.
 */
public class StringUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private StringUtil() {
    }

    /**
     * Joins the non-empty parts with the separator, without doubling it where a part already begins or ends with one.
     * So join(true, false, "/", "prefix", "/services/x") is "/prefix/services/x".
     *
     * @param leadingSeparator
     *            whether the result begins with the separator.
     * @param trailingSeparator
     *            whether the result ends with the separator.
     * @param separator
     *            The separator.
     * @param parts
     *            The parts.
     * @return The joined string.
     */
    public static String join(boolean leadingSeparator, boolean trailingSeparator, String separator,
            String... parts) {
        Validate.notEmpty(separator, "separator");

        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            String p = StringUtils.defaultString(part);
            while (p.startsWith(separator)) {
                p = p.substring(separator.length());
            }
            while (p.endsWith(separator)) {
                p = p.substring(0, p.length() - separator.length());
            }
            if (p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(p);
        }
        String joined = leadingSeparator ? separator + sb : sb.toString();
        return trailingSeparator && !joined.endsWith(separator) ? joined + separator : joined;
    }

    /**
     * Gets the hash of a string used to choose a database partition: the CRC32 of its UTF-8 bytes.
     *
     * @param value
     *            The string.
     * @return The hash.
     */
    public static long getDbStringHash(String value) {
        Validate.notNull(value, "value");
        CRC32 crc32 = new CRC32();
        crc32.update(value.getBytes(UTF8));
        return crc32.getValue();
    }
}
