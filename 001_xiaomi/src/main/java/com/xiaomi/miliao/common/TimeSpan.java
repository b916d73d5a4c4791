/*
 * Holds a signed time interval as non-negative day, hour, minute, second and millisecond fields
 * plus a sign flag. The constructor derives the total millisecond count once. Instances come from
 * components, from a non-negative millisecond total through create, or from text through parse.
 * parse splits the text with tryFindDigits and turns each digit run into a number with tryParse.
 * toString writes the same [-][d.]hh:mm:ss[.fff] form back, and getDescription gives a worded
 * form.
 */
package com.xiaomi.miliao.common;

import org.apache.commons.lang.Validate;

/**
 * Represents a time interval.<br/>
 * Its string form is:<br/>
 * [-][d.]hh:mm:ss[.fff]<br/>
 * 
 */
public final class TimeSpan {

    /**
     * Worked case "-1.02:03:04.5": minus is true, so days start at 1. The day run ends at the '.'
     * at 2, so hasDay is true. Hours run from 3 to the ':' at 5, minutes from 6 to 8, seconds from
     * 9 to the '.' at 11, and milliseconds from 12 to the end at 13. The result is -(1 day
     * 2:03:04.500). For "02:03:04" the day scan meets ':' instead of '.', returns its start, and
     * days parse as 0.
     */
    public static TimeSpan parse(String input) {
        Validate.notNull(input, "input");

        boolean minus = input.startsWith("-");

        // [-][d.]hh:mm:ss[.fff]
        int daysStart = minus ? 1 : 0;
        int daysEndIndex = TimeSpan.tryFindDigits(input, daysStart, '.');
        boolean hasDay = daysEndIndex != daysStart;
        // The separating '.' is skipped only when day digits were found; otherwise hours start
        // where the day scan began.
        int hoursEndIndex = TimeSpan.tryFindDigits(input, hasDay ? daysEndIndex + 1 : daysEndIndex, ':');
        Validate.isTrue(hoursEndIndex - daysEndIndex >= 1, "Hours mush have at least 1 digit");

        int minutesEndIndex = TimeSpan.tryFindDigits(input, hoursEndIndex + 1, ':');
        Validate.isTrue(minutesEndIndex - hoursEndIndex >= 1, "Minutes mush have at least 1 digit");

        int secondsEndIndex = TimeSpan.tryFindDigits(input, minutesEndIndex + 1, '.');
        Validate.isTrue(secondsEndIndex - minutesEndIndex >= 1, "Seconds mush have at least 1 digit");

        // With a NUL terminator, the millisecond run counts only when it reaches the end of the
        // input. An absent fraction gives an empty range, which tryParse turns into 0.
        int millisecondsEndIndex = TimeSpan.tryFindDigits(input, secondsEndIndex + 1, (char) 0);

        TimeSpan result = new TimeSpan(TimeSpan.tryParse(input, daysStart, daysEndIndex, false),
                TimeSpan.tryParse(input, hasDay ? daysEndIndex + 1 : daysEndIndex, hoursEndIndex, false),
                TimeSpan.tryParse(input, hoursEndIndex + 1, minutesEndIndex, false),
                TimeSpan.tryParse(input, minutesEndIndex + 1, secondsEndIndex, false),
                TimeSpan.tryParse(input, secondsEndIndex + 1, millisecondsEndIndex, true), minus);

        return result;
    }

    public static TimeSpan create(long totalMilliseconds) {
        // Negative totals are rejected, so every value built here has minus false.
        Validate.isTrue(totalMilliseconds >= 0, "totalMilliseconds should > 0");

        // Example: 90061001 ms gives 1 ms, then 90061 s, 1501 min, 25 h and 1 day. That is 1 day,
        // 1 hour, 1 minute, 1 second and 1 ms.
        int milliseconds = (int) (totalMilliseconds % 1000);
        long totalSeconds = totalMilliseconds / 1000;
        long totalMinutes = totalSeconds / 60;
        long totalHours = totalMinutes / 60;
        long totalDays = totalHours / 24;

        return new TimeSpan((int) totalDays, (int) (totalHours % 24), (int) (totalMinutes % 60),
                (int) (totalSeconds % 60), milliseconds);
    }

    /**
     * All fields stay at their defaults, giving a zero interval; only ZERO uses this.
     */
    private TimeSpan() {
    }

    public TimeSpan(int days, int hours, int minutes, int seconds, int milliseconds) {
        this(days, hours, minutes, seconds, milliseconds, false);
    }

    public TimeSpan(int days, int hours, int minutes, int seconds, int milliseconds, boolean minus) {

        Validate.isTrue(days >= 0, "Days must be greater than 0.");
        Validate.isTrue(hours >= 0 && hours <= 23, "Hours must be in range from 0 to 23");
        Validate.isTrue(minutes >= 0 && minutes <= 59, "Minutes must be in range from 0 to 59");
        Validate.isTrue(seconds >= 0 && seconds <= 59, "Seconds must be in range from 0 to 59");
        Validate.isTrue(milliseconds >= 0 && milliseconds <= 999, "Milliseconds must be in range from 0 to 999");

        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.milliseconds = milliseconds;
        this.minus = minus;

        // The L literals keep the arithmetic in long, which THOUSAND_YEARS needs: 365000 days is
        // about 3.15e13 ms. Example: 1 day 2:03:04.500 gives 26 h, 1563 min, 93784 s and 93784500
        // ms.
        this.totalMilliseconds = ((((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L) + milliseconds;
        // Only the total carries the sign; the component fields stay non-negative.
        if (minus) {
            this.totalMilliseconds *= -1;
        }
    }

    private boolean minus;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private int milliseconds;

    private long totalMilliseconds;

    public static final TimeSpan ZERO = new TimeSpan();
    public static final TimeSpan THOUSAND_YEARS = new TimeSpan(365000, 0, 0, 0, 0);

    /**
     * Gets the number of whole days, excluding fractional days.
     * 
     * @return The whole days.
     */
    public int getDays() {
        return this.days;
    }

    /**
     * Gets the number of whole hours, excluding fractional hours.
     * 
     * @return The whole hours.
     */
    public int getHours() {
        return this.hours;
    }

    /**
     * Gets the minutes for the current time interval.
     * 
     * @return The minutes.
     */
    public int getMinutes() {
        return this.minutes;
    }

    /**
     * Gets the number of whole seconds, excluding fractional seconds.
     * 
     * @return The whole seconds.
     */
    public int getSeconds() {
        return this.seconds;
    }

    /**
     * Gets the number of whole milliseconds, excluding fractional milliseconds.
     * 
     * @return The whole milliseconds.
     */
    public int getMilliseconds() {
        return this.milliseconds;
    }

    public boolean isMinus() {
        return this.minus;
    }

    /**
     * Gets the value of the current time interval expressed in total milliseconds.
     * 
     * @return The total milliseconds.
     */
    public long getTotalMilliseconds() {
        return this.totalMilliseconds;
    }

    /**
     * Gets the time interval description.<br/>
     * 
     * @return Number of days, hours, minutes, seconds, millisecond.
     */
    public String getDescription() {
        // Each non-zero part adds a leading space and an optionally plural unit, trimmed at the
        // end. So 1 day 2 hours gives "1 Day 2 Hours", and a zero interval gives an empty string.
        // The sign is not shown.
        StringBuilder sb = new StringBuilder();
        TimeSpan.tryAppend(sb, this.days, "Day");
        TimeSpan.tryAppend(sb, this.hours, "Hour");
        TimeSpan.tryAppend(sb, this.minutes, "Minute");
        TimeSpan.tryAppend(sb, this.seconds, "Second");
        TimeSpan.tryAppend(sb, this.milliseconds, "Millisecond");
        return sb.toString().trim();
    }

    /**
     * Converts the value of the current time interval to a string in the format [-][d.]hh:mm:ss[.fff].
     * 
     * @return The time interval.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.minus) {
            sb.append("-");
        }
        if (this.days > 0) {
            sb.append(this.days).append(".");
        }
        sb.append(String.format("%02d:%02d:%02d", this.hours, this.minutes, this.seconds));
        // Milliseconds are padded to three digits, so 5 ms prints ".005". parse reads that back as
        // the fraction 0.005, which is 5 ms.
        if (this.milliseconds > 0) {
            sb.append(".").append(String.format("%03d", this.milliseconds));
        }

        return sb.toString();
    }

    private static void tryAppend(StringBuilder sb, int value, String unit) {
        if (value == 0) {
            return;
        }

        sb.append(" ").append(value).append(" ").append(unit);
        if (value > 1) {
            sb.append("s");
        }
    }

    /**
     * Scans digits from start. At the first non-digit it returns that index if the character
     * equals endWith, or else start, so the run counts as empty. Reaching the end of the input
     * returns its length.
     */
    private static int tryFindDigits(String input, int start, char endWith) {
        int i;
        for (i = start; i < input.length(); i++) {
            char c = input.charAt(i);
            if (!Character.isDigit(c)) {
                return c == endWith ? i : start;
            }
        }
        // If start is already past the end, the loop does not run and i equals start, so the min
        // caps the result at the length. parse's digit-count checks rely on this to catch
        // truncated input.
        return Math.min(input.length(), i);
    }

    private static int tryParse(String input, int start, int end, boolean isMilliseconds) {
        if (end <= start) {
            return 0;
        }

        String value = input.substring(start, end);
        // Milliseconds are read as a decimal fraction, so ".5" is 500 and ".05" is 50. With more
        // than three digits the value is rounded, and ".9996" becomes 1000, which the constructor
        // rejects.
        return isMilliseconds ? Math.round(Float.parseFloat("0." + value) * 1000) : Integer.parseInt(value);
    }
}
