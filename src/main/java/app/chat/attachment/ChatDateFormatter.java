/*
 * Formats message timestamps relative to the current day. getDayRelation sorts a date into today,
 * yesterday, the five days before that, or anything else, including future dates. The three format
 * methods each map those cases to different labels. The shared static DateFormat instances and the
 * one Calendar are locked on themselves whenever used. TODAY and YESTERDAY are read from
 * application resources once, when the class loads.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public class ChatDateFormatter {


    public final static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    public final static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    @SuppressLint("SimpleDateFormat")
    public final static DateFormat dayMonthFormat = new SimpleDateFormat("dd. MMMM");
    @SuppressLint("SimpleDateFormat")
    public final static DateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    @SuppressLint("SimpleDateFormat")
    public final static DateFormat compactDateFormat = new SimpleDateFormat("ddMMyyyy");
    public final static String TODAY = Messenger.getInstance().getString(R.string.chat_today);
    public final static String YESTERDAY = Messenger.getInstance().getString(R.string.chat_yesterday);
    /**
     * Shared scratch calendar, only touched inside a block synchronized on it.
     */
    public final static Calendar calendar = Calendar.getInstance();

    public static DayRelation getDayRelation(Date date) {
        Date current = new Date();
        // Same-day dates return early, so every later check deals with dates on other days.
        if (isSameDay(date, current))
            return DayRelation.TODAY;
        else if (date.after(current))
            return DayRelation.EXACT;
        synchronized (ChatDateFormatter.calendar) {
            ChatDateFormatter.calendar.setTime(current);
            ChatDateFormatter.calendar.set(Calendar.HOUR_OF_DAY, 0);
            ChatDateFormatter.calendar.set(Calendar.MINUTE, 0);
            ChatDateFormatter.calendar.set(Calendar.SECOND, 0);
            ChatDateFormatter.calendar.set(Calendar.MILLISECOND, 0);
            // This yields midnight at the start of yesterday; a past date from that moment on must
            // be yesterday.
            ChatDateFormatter.calendar.add(Calendar.DAY_OF_YEAR, -1);
            if (!date.before(ChatDateFormatter.calendar.getTime()))
                return DayRelation.YESTERDAY;
            // Five more days back gives midnight six days ago. For example, with today a Monday,
            // dates from Tuesday 00:00 through Saturday get weekday names.
            ChatDateFormatter.calendar.add(Calendar.DAY_OF_YEAR, -5);
            if (!date.before(ChatDateFormatter.calendar.getTime())) {
                return DayRelation.WEEKDAY;
            }
        }
        return DayRelation.EXACT;
    }

    public static String formatTimestamp(long timestamp) {
        // A timestamp of zero or less yields the literal Unknown, as in the other two format
        // methods.
        if (timestamp <= 0) return "Unknown";
        Date date = new Date(timestamp);
        String dayName;
        switch (getDayRelation(date)) {
            case TODAY:
                dayName = TODAY;
                break;
            case YESTERDAY:
                dayName = YESTERDAY;
                break;
            case WEEKDAY:
                dayName = formatDate(weekdayFormat, date);
                break;
            default:
                dayName = formatDate(dateFormat, date);
        }
        // For example, a message from yesterday shows the yesterday label, a comma and the short
        // time.
        return dayName + ", " + formatDate(timeFormat, date);
    }

    public static String formatDate(DateFormat format, Date date) {
        // DateFormat instances are not thread-safe, so each shared one is locked while it formats.
        synchronized (format) {
            return format.format(date);
        }
    }

    public static boolean isSameDay(Date d1, Date d2) {
        String a, b;
        // Dates match when their day, month and year strings in the default time zone are equal,
        // so 23:59 and 00:01 on consecutive days differ.
        synchronized (compactDateFormat) {
            a = compactDateFormat.format(d1);
            b = compactDateFormat.format(d2);
        }
        return a.equals(b);
    }

    public static String formatRelativeDate(long timestamp) {
        if (timestamp <= 0) return "Unknown";
        Date date = new Date(timestamp);
        DateFormat format;
        switch (getDayRelation(date)) {
            case TODAY:
                format = timeFormat;
                break;
            case YESTERDAY:
                // Yesterday is the bare label, without a time.
                return YESTERDAY;
            case WEEKDAY:
                format = weekdayFormat;
                break;
            default:
                // Older and future dates show only day and month, without a year.
                format = dayMonthFormat;
        }
        return formatDate(format, date);
    }

    /**
     * Always joins a day part and the time with a space, except for today, which shows the time
     * alone. Older dates use day and month rather than the locale's short date.
     */
    public static String formatFullDateTime(long timestamp) {
        if (timestamp <= 0) return "Unknown";
        Date date = new Date(timestamp);
        switch (getDayRelation(date)) {
            case TODAY:
                return formatDate(timeFormat, date);
            case YESTERDAY:
                return YESTERDAY + " " + formatDate(timeFormat, date);
            case WEEKDAY:
                return formatDate(weekdayFormat, date) + " " + formatDate(timeFormat, date);
            default:
                return formatDate(dayMonthFormat, date) + " " + formatDate(timeFormat, date);
        }
    }

    public enum DayRelation {
        TODAY,
        YESTERDAY,
        WEEKDAY,
        EXACT
    }
}
