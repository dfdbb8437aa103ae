/*
 * Calendar-based date helpers in the JVM default time zone, used to form day and month boundaries
 * for close periods.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 日期所在月的第一天零点
     */
    public static Date getFirstDayOfMonthByDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Cut to day start first, so the result is midnight on the first day of the month.
        calendar.setTime(getDayStartTime(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 日期当天零点
     */
    public static Date getDayStartTime(Date date) {
        // Uses the JVM default time zone, so day boundaries follow it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期加一天
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into the month and year, e.g. the last day of a month becomes the
        // first day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 日期格式化为 yyyy-MM-dd
     */
    public static String getDateString(Date date) {
        // Each call builds its own formatter, so concurrent calls share no SimpleDateFormat state.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
