/*
 * Stand-in for the FDS SDK class of the same name, which cannot be had here: only the members that the project
 * calls, written from its callers.
 */
package com.xiaomi.infra.galaxy.fds.auth.signature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers of the FDS protocol.
 */
public class Utils {

    private Utils() {
    }

    /**
     * @return A formatter of the RFC 1123 dates that FDS headers carry, such as "Tue, 01 Dec 2026 10:00:00 GMT".
     */
    public static SimpleDateFormat rfc1123Format() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Parses an RFC 1123 date.
     *
     * @param dateString
     *            The date text.
     * @return The date, or null when the text is null or not such a date.
     */
    public static Date parseDateTimeFromString(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            return rfc1123Format().parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
}
