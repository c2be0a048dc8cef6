/*
 * Formats the current time or a given Date into fixed pattern strings, and parses or reformats
 * date strings. Most getters pass a pattern to getNowDateString(format), which wraps a new Date in
 * getDateString. Each formatting or parsing call builds its own SimpleDateFormat in the default
 * time zone. The class keeps no state, so its methods can be called in any order.
 */
package com.zalraria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具包
 *
 */
public class DateUtils {

    /**
     * 获取yyyy-MM-dd格式日期
     */
    public static String getCurrentDateString() {
        return getNowDateString("yyyy-MM-dd");
    }

    public static String getDateFormatString() {
        return getNowDateString("yyyy年MM月dd日");
    }

    /**
     * 获取yyyy-MM-dd HH:mm:ss格式时间
     */
    public static String getTimeFormatString() {
        return getNowDateString("yyyy-MM-dd HH:mm:ss");
    }

    public static String getExpDate() {
        return getNowDateString("yyMMdd");
    }

    public static String getShortDate() {
        return getNowDateString("yyyyMMdd");
    }


    public static String getShortTime() {
        return getNowDateString("HHmmss");
    }

    /**
     * Seventeen characters: 4 for the year, 2 each for month, day, hour, minute and second, and 3
     * for milliseconds.
     */
    public static String get17Time() {
        return getNowDateString("yyyyMMddHHmmssSSS");
    }

    public static String getStampTime() {
        return String.valueOf(new java.util.Date(System.currentTimeMillis()).getTime());
    }

    /**
     * 获取yyyyMMddHHmmss格式时间
     */
    public static String getNowDateString() {
        return getNowDateString("yyyyMMddHHmmss");
    }

    public static String getNowDateString(String format) {
        return getDateString(new Date(), format);
    }

    public static String getDateString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 是否是周六周末
     *
     * @return true,周末;false,周一到周五
     */
    public static boolean isWeekend() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Saturday as 7, so subtracting 1 gives 0 for Sunday and
        // 6 for Saturday, the two values tested below.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        //周六周末
        return week == 6 || week == 0;
    }

    /**
     * 判断是否同一天
     */
    public static boolean areSameDay(Date day1, Date day2) {
        Calendar ca1 = Calendar.getInstance();
        ca1.setTime(day1);
        Calendar ca2 = Calendar.getInstance();
        ca2.setTime(day2);

        return ca1.get(Calendar.YEAR) == ca2.get(Calendar.YEAR) &&
                ca1.get(Calendar.MONTH) == ca2.get(Calendar.MONTH) &&
                ca1.get(Calendar.DAY_OF_MONTH) == ca2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 将日期转换成时间戳
     * @param date  yyyy-MM-dd
     * @return long
     */
    public static long dataOne(String date) {
        // Parses in the default time zone, so the result is the millisecond value of local
        // midnight at the start of that day; on a parse failure the stack trace is printed and 0
        // is returned.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date date1;
        long dataOne = 0;
        try {
            date1 = sdr.parse(date);
            dataOne = date1.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataOne;
    }

    /**
     * 默认格式yyyy-MM-dd HH:mm:ss
     *
     * @param data yyyyMMddHHmmss
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatDate(String data) {
        return formatDate(data, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A string that does not match format returns data unchanged instead of throwing.
     */
    public static String formatDate(String data, String format, String newFormat) {
        try {
            SimpleDateFormat sdfmt = new SimpleDateFormat(format);
            Date dt = sdfmt.parse(data);
            sdfmt = new SimpleDateFormat(newFormat);
            return sdfmt.format(dt);
        } catch (Exception e) {
            return data;
        }
    }

    public static String formatDate(Date data, String newFormat) {
        SimpleDateFormat sdfmt = new SimpleDateFormat(newFormat);
        return sdfmt.format(data);
    }
}
