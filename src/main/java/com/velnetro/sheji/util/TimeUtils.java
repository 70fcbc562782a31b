/*
 * Formats java.time values as strings, with the formatter built from the pattern on each call.
 * getToday gives the server's current date as yyyy-MM-dd, which DamOpenOssUtils uses as the date
 * segment of OSS keys.
 */
package com.velnetro.sheji.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class TimeUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String MONTH_PATTERN = "yyyy-MM";

    /**
     * 时间格式化
     *
     * @param temporal 时间对象
     * @param pattern 时间格式化格式
     * @return 时间格式化结果
     */
    public static String format(TemporalAccessor temporal, String pattern) {
        // ofPattern throws IllegalArgumentException for a malformed pattern, and format throws if
        // temporal lacks a field the pattern needs, for example a LocalDate with an HH pattern.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        return dateTimeFormatter.format(temporal);
    }

    /**
     * 获取当前日期：yyyy-MM-dd
     *
     * @return 当前日期
     */
    public static String getToday() {
        return format(LocalDate.now(), DATE_PATTERN);
    }

    /**
     * 获取当前月份：yyyy-MM
     *
     * @return 当前月份
     */
    public static String getMonth() {
        return format(LocalDate.now(), MONTH_PATTERN);
    }

    /**
     * 获取给定时间所在月份
     * @param localDateTime 本地日期
     * @return yyyy-MM
     */
    public static String getLastMonthFirstDate(LocalDateTime localDateTime) {
        return format(localDateTime, MONTH_PATTERN);
    }
}
