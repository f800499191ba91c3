/*
 * Formats, parses and subtracts date strings in the two patterns below, using Locale.CHINA and the
 * default time zone. Differences are split into days, hours, minutes and seconds by split.
 */
package com.quamerio.ope.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    public static String getNowTime() {
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
    }

    public static long parseDate(String date) {
        try {
            // Strings longer than 10 characters are parsed as date-time and others as date only.
            // Unparseable input returns 0 instead of throwing.
            return new SimpleDateFormat(date.length() > DATE.length() ? DATE_TIME : DATE, Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * 时间差：{天, 时, 分, 秒, 总毫秒}
     */
    public static long[] getTimes(String start, String end) {
        return split(parseDate(end) - parseDate(start));
    }

    /**
     * 距离结束还剩：{天, 时, 分, 秒, 总毫秒}
     */
    public static long[] getLeftTime(String end) {
        return split(parseDate(end) - System.currentTimeMillis());
    }

    private static long[] split(long millis) {
        // Example: 90061000 ms is 90061 s, which gives 1 day, 1 hour, 1 minute and 1 second. A
        // negative input, such as an end already past, gives negative parts because Java division
        // truncates toward zero.
        long seconds = millis / 1000;
        return new long[]{seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60, millis};
    }

    public static String getTime(String start, String end) {
        // An empty start or end returns an empty string rather than a zero duration.
        if (start.isEmpty() || end.isEmpty()) {
            return "";
        }
        long[] times = getTimes(start, end);
        return times[0] + "天" + times[1] + "小时" + times[2] + "分";
    }

    public static String formatDate(int year, int month, int day) {
        return format(DATE, year, month, day, 0, 0, 0);
    }

    public static String formatDate(int year, int month, int day, int hour, int minute, int second) {
        return format(DATE_TIME, year, month, day, hour, minute, second);
    }

    /**
     * month is zero-based as in Calendar, so month 0 is formatted as 01. clear() resets
     * milliseconds and the other fields taken from the current time.
     */
    private static String format(String pattern, int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }

    /**
     * 选中月份的起止时间：1 状态("-1" 为未来的月份), 2 月末, 3 月初
     */
    public static Map<Integer, String> getWheelView(int year, int month) {
        Map<Integer, String> dateMap = new HashMap<>();
        Calendar now = Calendar.getInstance();
        // Months are compared as year*12+month, so a later year with an earlier month still counts
        // as future.
        dateMap.put(1, year * 12 + month > now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) ? "-1" : "1");
        // Calendar is lenient, so day 0 of the next month rolls back to the last day of the chosen
        // month. For example, month index 1 gives the last day of February, the 28th or 29th.
        dateMap.put(2, formatDate(year, month + 1, 0, 23, 59, 59));
        dateMap.put(3, formatDate(year, month, 1, 0, 0, 0));
        return dateMap;
    }
}
