/*
 * Converts between epoch milliseconds, calendar dates and display strings. Day boundaries, week
 * and month helpers use Calendar.getInstance, so they follow the device's default time zone and
 * start from the current moment shifted by an offset. Duration formatters split a millisecond
 * count into days, hours, minutes and seconds by integer division and remainders, taking the
 * largest unit first. Each formatting call builds its own SimpleDateFormat, and the two parsers
 * return 0 when parsing fails. Weekday and unit labels come from StringUtil.getResourcesString.
 */
package com.base.util;

import com.base.R;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日期时间工具, 相关工具类 <br>
 * 包含转换时间格式等.
 */
public class DateUtil {
    private final static String TAG = "DateUtil";

    /**
     * 一天的毫秒数
     */
    public static final long MILLIS_IN_DAY = 86400000;

    /**
     * 一个小时的毫秒数
     */
    public static final long MILLIS_IN_HOUR = 3600000;

    /**
     * 半天的毫秒数
     */
    public static final long MILLIS_IN_HALF_DAY = MILLIS_IN_DAY / 2;

    /**
     * 一天的秒数
     */
    public static final int SECONDS_IN_DAY = 60 * 60 * 24;

    /**
     * 判断两个时间是否在同一天<br>
     *
     * @param millis1 毫秒时间1
     * @param millis2 毫秒时间2
     * @return true:是同一天  false:不是同一天
     */
    public static boolean isSameDayOfMillis(long millis1, long millis2) {
        // This compares the local days' starts from getBeginOfDay.
        return getBeginOfDay(millis1) == getBeginOfDay(millis2);
    }

    /**
     * 根据毫秒转换为天数
     *
     * @param millis 毫秒数
     * @return 天数
     */
    public static long toDay(long millis) {
        // Integer division counts whole 24-hour periods rather than local calendar days, e.g.
        // 129600000 (a day and a half) gives 1.
        return (millis / (MILLIS_IN_DAY));
    }

    /**
     * 获取当天零点的毫秒数
     *
     * @param millis 时间的毫秒数
     * @return 当天零点的毫秒数
     */
    public static long getBeginOfDay(long millis) {
        // The device's local midnight of the day that holds millis.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Calendar recomputes its fields only when getTimeInMillis is read, so the order of these
        // four sets does not change the result.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * 获得下午的开始的毫秒
     *
     * @param millis 时间的毫秒数
     * @return 下午的毫秒数
     */
    public static long getBeginOfAfternoon(long millis) {
        // This adds twelve hours to the same local midnight that getBeginOfDay returns.
        return getBeginOfDay(millis) + MILLIS_IN_HALF_DAY;
    }

    /**
     * 时间的格式化, 尽量统一, 免得修改很麻烦
     */
    public static final String YMDHMFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String YMDFormat = "yyyy-MM-dd";
    public static final String YMFormat = "yyyy-MM";


    /**
     * 测试使用,CaseReport时间格式
     */
    public static final String CaseReportFormat = "yyyy-MM-dd-HH-mm-ss-SSS";

    /**
     * 获取当前时间的毫秒数
     *
     * @return 返回当前时间的毫秒数
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }


    /**
     * 根据毫秒数获取星期几
     *
     * @param millis 毫秒数
     * @return 当前时间的星期几
     */
    public static String getWeekOfDate(long millis) {
        // The array is rebuilt on every call, with index 0 as Sunday to line up with
        // Calendar.SUNDAY being 1.
        String[] weekOfDays = {
                StringUtil.getResourcesString(R.string.Sunday),
                StringUtil.getResourcesString(R.string.Monday),
                StringUtil.getResourcesString(R.string.Tuesday),
                StringUtil.getResourcesString(R.string.Wednesday),
                StringUtil.getResourcesString(R.string.Thursday),
                StringUtil.getResourcesString(R.string.Friday),
                StringUtil.getResourcesString(R.string.Saturday)};
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0..6; a
        // Wednesday gives 4 - 1 = 3, which picks R.string.Wednesday. The check below keeps the
        // index from going negative.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekOfDays[w];
    }


    /**
     * 根据Date获取星期的序号
     *
     * @param time 日期
     * @return 星期的序号, 0为星期日
     */
    public static String getIndexOfWeek(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        // The index goes back as text, "0" for Sunday through "6" for Saturday.
        return "" + w;
    }

    /**
     * 根据毫秒数获取小时数和分钟数
     *
     * @param millis 毫秒数
     * @return 小时数和分钟数
     */
    public static String getTimeByMillis(long millis) {
        long h = 0, m = 0;

        // A value of a full day or more counts all its hours, e.g. 90061000 gives 25 hours 1 minute.
        if (millis < MILLIS_IN_HOUR) {
            // Seconds are dropped, so 119999 ms gives 0 hours 1 minute.
            m = millis / 60000;
        } else {
            h = millis / MILLIS_IN_HOUR;
            millis = millis % MILLIS_IN_HOUR;
            m = millis / 60000;
        }

        // Numbers and labels are joined without spaces, and minutes are not zero-padded.
        return h + StringUtil.getResourcesString(R.string.hour) + m + StringUtil.getResourcesString(R.string.minutes);
    }

    /**
     * 根据毫秒数获取几天几时几分几秒
     *
     * @param millis 毫秒数
     * @return 几天几时几分几秒
     */
    public static String getDayTimeByMillis(long millis) {
        long h = 0, d = 0, m = 0, s = 0;

        // Each branch takes the largest unit that fits and keeps only the remainder for the
        // smaller units. 90061000 reaches the last branch: d = 1, leaving 3661000; h = 1, leaving
        // 61000; m = 1, leaving 1000; s = 1, which prints as "已工作:  1天 01:01:01".
        if (millis < 60000) {
            s = millis / 1000;
        } else if (millis < MILLIS_IN_HOUR) {
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        } else if (millis < MILLIS_IN_DAY) {
            h = millis / MILLIS_IN_HOUR;
            millis = millis % MILLIS_IN_HOUR;
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        } else {
            d = millis / MILLIS_IN_DAY;
            millis = millis % MILLIS_IN_DAY;
            h = millis / MILLIS_IN_HOUR;
            millis = millis % MILLIS_IN_HOUR;
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        }

        // Hours, minutes and seconds are padded to two digits. The day count is printed unpadded,
        // and it is printed even when it is 0.
        String sh = h < 10 ? "0" + h : "" + h;
        String sm = m < 10 ? "0" + m : "" + m;
        String ss = s < 10 ? "0" + s : "" + s;
        StringBuilder sb = new StringBuilder();
        sb.append("已工作:  ").append(d).append("天 ")
                .append(sh).append(":")
                .append(sm).append(":")
                .append(ss);
        return sb.toString();
    }

    /**
     * 根据毫秒数获取天
     *
     * @param millis 毫秒数
     * @return 剩余天数
     */
    public static long getRemainderTimeByMillis(long millis) {
        long h = 0, d = 0, m = 0, s = 0;

        // The same split as getDayTimeByMillis, used here only to see whether anything is left
        // beyond whole days.
        if (millis < 60000) {
            s = millis / 1000;
        } else if (millis < MILLIS_IN_HOUR) {
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        } else if (millis < MILLIS_IN_DAY) {
            h = millis / MILLIS_IN_HOUR;
            millis = millis % MILLIS_IN_HOUR;
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        } else {
            d = millis / MILLIS_IN_DAY;
            millis = millis % MILLIS_IN_DAY;
            h = millis / MILLIS_IN_HOUR;
            millis = millis % MILLIS_IN_HOUR;
            m = millis / 60000;
            millis = millis % 60000;
            s = millis / 1000;
        }

        // Any leftover second, minute or hour rounds the result up to the next whole day. 90000000
        // (25 hours) gives 2. 86400001 gives 1, because a leftover under a second is ignored. Any
        // value from 1000 ms up to one day gives 1, and anything below 1000 ms gives 0.
        if (h == 0 && m == 0 && s == 0) {
            return d;
        } else {
            return d + 1;
        }
    }

    /**
     * 获取默认的时间 (当前的系统时间)
     *
     * @return 返回值为String类型的时间
     */
    public static String getDefaultTimeString() {
        // The pattern includes milliseconds, so two calls within the same second still produce
        // different strings.
        SimpleDateFormat sdf = new SimpleDateFormat(CaseReportFormat);
        // Timestamp extends Date, so the formatter accepts it directly.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        String timeString = sdf.format(ts);
        return timeString;
    }

    /**
     * 通过毫秒数 获取 String类型的时间
     *
     * @return 返回值为String类型的时间
     */
    public static String getDefaultTimeString(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(YMDHMFormat);
        Timestamp ts = new Timestamp(millis);
        String timeString = sdf.format(ts);
        return timeString;
    }

    /**
     * 获取固定格式的时间显示, 具体的字符串格式信息, 详见 SimpleDateFormat 相关
     *
     * @return 返回值为String类型的时间
     */
    public static String getTimeForString(String formatStr) {
        Date date = new Date(System.currentTimeMillis());
        // A fresh SimpleDateFormat per call means no instance is shared between threads, since the
        // class keeps mutable state while formatting.
        SimpleDateFormat format = new SimpleDateFormat(formatStr);

        return format.format(date);
    }


    /**
     * 通过毫秒值和固定格式转换为String类型的时间字符串,具体的字符串格式信息, 详见 SimpleDateFormat 相关
     */
    public static String getFormatTime(String formatStr, long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        return format.format(date);
    }

    /**
     * 显示图表时候的简单的时间
     *
     * @return 当前的系统时间 分：秒
     */
    public static String getChartTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        return format.format(date);
    }

    /**
     * 获取接口的日时间
     *
     * @return 当前接口的日时间
     */
    public static String getCurrData(Long millis) {
        // The Long parameter is unboxed by new Date, so a null argument throws
        // NullPointerException; the same holds for the other Long-taking formatters below.
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 获取接口的月时间
     *
     * @return 当前接口的月时间
     */
    public static String getCurrMonth() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(date);
    }


    /**
     * 获取接口的分钟时间
     *
     * @return 当前接口的分钟时间
     */
    public static String getFtpTime(Long millis) {
        Date date = new Date(millis);
        // Only the minute of the hour, 00..59, is returned.
        SimpleDateFormat format = new SimpleDateFormat("mm");
        return format.format(date);
    }


    /**
     * 获取接口的时分秒时间
     *
     * @return 当前接口的时分秒时间
     */
    public static String getFtpssTime(Long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    /**
     * 获取接口的秒钟时间
     *
     * @return 当前接口的秒钟时间
     */
    public static String getmmTime(Long millis) {
        Date date = new Date(millis);
        // Only the second of the minute, 00..59, is returned; getOnlyssTime below produces the
        // same output.
        SimpleDateFormat format = new SimpleDateFormat("ss");
        return format.format(date);
    }

    /**
     * 获取接口的秒钟时间
     *
     * @return 当前接口的秒钟时间
     */
    public static String getOnlyssTime(Long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("ss");
        return format.format(date);
    }

    /**
     * 获取接口的小时
     *
     * @return 当前接口的小时
     */
    public static String getFtphhTime(Long millis) {
        Date date = new Date(millis);
        // HH is the 24-hour clock, 00..23.
        SimpleDateFormat format = new SimpleDateFormat("HH");
        return format.format(date);
    }


    /**
     * 将指定格式的时间字符串转换成毫秒时间, 解析失败返回0
     *
     * @param date   时间字符串
     * @param format 时间格式
     * @return 毫秒时间
     */
    public static long formatDate(String date, String format) {
        //转换日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        //转换的毫秒时间
        long time = 0;
        try {
            // parse reads from the start of the string and ignores any trailing text, and the
            // formatter is lenient by default. On a ParseException the stack trace is printed and
            // time stays 0, so callers see 0 for any string that does not match.
            Date datetime = simpleDateFormat.parse(date);
            time = datetime.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }


    /**
     * 测试时间显示 将毫秒时间显示为 x s 或 y ms
     *
     * @param milseconds 毫秒时间
     * @return x s 或 y ms 形式的时间
     */
    public static String getTimeValue(int milseconds) {
        // Widening to double means millisecond results print with a decimal, e.g. 250 gives "250.0
        // ms".
        return getTimeValue((double) milseconds);
    }

    /**
     * 测试时间的显示 将毫秒显示为 x s 或 y ms
     *
     * @param milseconds 毫秒时间
     * @return x s 或 y ms 形式的时间
     */
    public static String getTimeValue(double milseconds) {
        // The test is strictly greater than 1000, so exactly 1000 stays "1000.0 ms". 1550 becomes
        // 1.55, which is passed to NumberPlan.round with scale 1 and ROUND_HALF_UP before " s" is
        // appended.
        if (milseconds > 1000) {
            milseconds /= 1000;
            return NumberPlan.round(milseconds, 1, BigDecimal.ROUND_HALF_UP) + " s";
        } else {
            return milseconds + " ms";
        }
    }

    /**
     * 获取时间点集合的平均时间
     *
     * @param times 集合 时间
     * @return 平均时间 ms s
     */
    public static String getAverageTimeValue(List<Integer> times) {
        if (times != null && times.size() > 0) {
            // Summing into a double keeps a long list of ints from overflowing.
            double tempTime = 0;
            for (int i = 0; i < times.size(); i++) {
                tempTime += times.get(i);
            }
            // The mean is truncated to int before formatting: [100, 201] averages 150.5, which
            // gives "150.0 ms". A null or empty list falls to "0 ms".
            return getTimeValue((int) (tempTime / times.size()));
        } else {
            return "0 ms";
        }
    }


    /**
     * 获取今天早上零点的毫秒数
     *
     * @return 当天零点的毫秒数
     */
    public static long getTimesmorning() {
        return getBeginOfDay(System.currentTimeMillis());
    }


    /**
     * 将带"yyyy-MM-dd HH:mm"格式字样的时间 ,转换成毫秒时间
     *
     * @param date 时间字符串
     * @return 毫秒时间, 解析失败返回0
     */
    public static long avalidateDate(String date) {
        //转换日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        //转换的毫秒时间
        long time = 0;
        try {
            // Same handling as formatDate but with a fixed pattern that has no seconds; a failed
            // parse leaves 0.
            Date datetime = simpleDateFormat.parse(date);
            time = datetime.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 根据当前日期，获得前后几天的日期
     *
     * @param day 相对今天偏移的天数
     * @return yyyy-MM-dd 形式的日期
     */
    public static String getDayDate(int day) {

        Calendar calendar = Calendar.getInstance();
        // A negative offset moves back, and Calendar carries the change across month and year
        // ends.
        calendar.add(Calendar.DATE, day);
        SimpleDateFormat sdf = new SimpleDateFormat(YMDFormat);
        return sdf.format(calendar.getTime());
    }

    /**
     * 根据当前日期，获得前后几周的周一和周日的日期
     *
     * @param week 第几周：-1,0,1 表示前一周,当前周和后一周
     * @return 周一和周日的日期
     */
    public static String[] getWeekRange(int week) {
        String[] result = new String[2];
        //若当前是周日，这里把它移上一周,好处理 周一到周日,日被视为每周的第一天
        Calendar calendar = Calendar.getInstance();
        // The week offset is applied first, moving seven days per unit from now.
        calendar.add(Calendar.WEEK_OF_YEAR, week);
        // Weeks here run Monday to Sunday, but a Sunday would compute as ahead of its own Monday,
        // so it steps back to the Saturday of the same week.
        if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, -1);
        }

        //周一是每周的第一天
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        //移到周一
        int needBackward = calendar.getFirstDayOfWeek() - currentDay;
        calendar.add(Calendar.DAY_OF_MONTH, needBackward);
        //周一的日期
        SimpleDateFormat sdf = new SimpleDateFormat(YMDFormat);
        result[0] = sdf.format(calendar.getTime());
        //周日的日期
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        result[1] = sdf.format(calendar.getTime());

        return result;
    }

    /**
     * 根据当前日期，获得前后几周每天的时间
     *
     * @param week 第几周：-1,0,1
     * @param day  第几天：1|2|3|4|5|6|7
     * @return yyyy-MM-dd 形式的日期
     */
    public static String getWeekDate(int week, int day) {
        //若当前是周日，这里把它移上一周,好处理 周一到周日,日被视为每周的第一天
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, week);
        if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, -1);
        }
        //周一是每周的第一天
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        //移到周一
        int needBackward = calendar.getFirstDayOfWeek() - currentDay;
        calendar.add(Calendar.DAY_OF_MONTH, needBackward);
        SimpleDateFormat sdf = new SimpleDateFormat(YMDFormat);
        // day 1 stays on Monday and day 7 lands on Sunday; values outside 1..7 spill into the
        // neighbouring weeks.
        calendar.add(Calendar.DAY_OF_MONTH, day - 1);
        return sdf.format(calendar.getTime());
    }

    /**
     * 获取某个月的第一天和最后一天的日期
     *
     * @param month 第几个月 -1，0
     * @return 当月的起始和结束日期
     */
    public static String[] getMonthRange(int month) {
        String[] result = new String[2];
        Calendar calendar = Calendar.getInstance();
        // Adding months clamps the day of month when the target month is shorter, so the year and
        // month read next are always the intended ones.
        calendar.add(Calendar.MONTH, month);
        int year = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);//月份从0开始
        // getActualMaximum gives 28..31 for the shifted month, including February in leap years.
        int day = calendar.getActualMaximum(Calendar.DATE);//当月的最大天数
        // Calendar.MONTH is zero-based, so 1 is added before padding to two digits.
        String monthStr = currentMonth + 1 < 10 ? "0" + (currentMonth + 1) : "" + (currentMonth + 1);
        String dayStr = day < 10 ? "0" + day : "" + day;
        //组装当月的起始
        result[0] = year + "-" + monthStr + "-01";
        result[1] = year + "-" + monthStr + "-" + dayStr;
        return result;
    }


    /**
     * 获取固定月的最大的天数
     *
     * @param month 相对当前月偏移的月数
     * @return 当月的最大天数
     */
    public static int getMaxDay(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, month);
        // Same shift and lookup as getMonthRange, returned as a number.
        int day = calendar.getActualMaximum(Calendar.DATE);
        return day;
    }


    /**
     * 获取每天的时间日期
     *
     * @param month 相对当前月偏移的月数
     * @param day   当月的第几天
     * @return yyyy-MM-dd 形式的日期
     */
    public static String getMonthDate(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, month);
        int year = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);//月份从0开始
        String monthStr = currentMonth + 1 < 10 ? "0" + (currentMonth + 1) : "" + (currentMonth + 1);
        // day is padded and joined as given, so callers must keep it within 1..getMaxDay(month).
        String dayStr = day < 10 ? "0" + day : "" + day;
        String result = year + "-" + monthStr + "-" + dayStr;
        return result;
    }


    /**
     * 获取几个月前的日期 1为一个月
     */
    public static String getMonthAgo(Date date, int amount) {
        SimpleDateFormat sdf = new SimpleDateFormat(YMDHMFormat);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The time of day is kept, and the day clamps when needed, e.g. the 31st minus one month
        // lands on the last day of a 30-day month.
        cal.add(Calendar.MONTH, -amount);
        return sdf.format(cal.getTime());
    }

    /**
     * 用来通过时间(毫秒)生成时间格式的字符串  HH:mm:ss  或者  mm:ss形式
     *
     * @param time 毫秒时间
     * @return hh:mm:ss形式的字符串
     */
    public static String generateTimeHHmmss(long time) {
        // Leftover milliseconds are dropped, and hours are not wrapped at 24. 3725000 gives 3725
        // s, which is "01:02:05"; 125000 gives "02:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
        }
    }


}
