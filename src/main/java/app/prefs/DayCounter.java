/*
 * Represents a calendar day as a Calendar with its time-of-day fields cleared, and counts whole
 * days between such days.
 */
package app.prefs;

import java.util.Calendar;

public class DayCounter {
    private Calendar date;

    public DayCounter() {
        date = today();
    }

    public DayCounter(long epochTimeMillis) {
        date = Calendar.getInstance();
        date.setTimeInMillis(epochTimeMillis);
        date.clear(Calendar.HOUR_OF_DAY);
        date.clear(Calendar.AM_PM);
        date.clear(Calendar.HOUR);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MILLISECOND);
    }

    /**
     * Returns start minus end in days, truncated toward zero, with one second of slack so that a
     * gap just under a full day still counts. Example: 86,399,500 ms becomes (86,399,500 + 1000) /
     * 86,400,000 = 1. The negative branch mirrors this, so -86,399,500 ms gives -1.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        long difference = start.getTimeInMillis() - end.getTimeInMillis();
        int days;
        if (difference >= 0) {
            days  = (int) ((difference + 1000)/(24L * 3600 * 1000));
        } else {
            days = -(int) (((-difference) + 1000)/(24L * 3600 * 1000));
        }
        return days;
    }

    /**
     * Positive when the counter's day lies in the past.
     */
    public static int daysSinceCounter(DayCounter counter) {
        return daysBetween(today(), counter.date);
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        now.clear(Calendar.HOUR_OF_DAY);
        now.clear(Calendar.HOUR);
        now.clear(Calendar.MINUTE);
        now.clear(Calendar.SECOND);
        now.clear(Calendar.AM_PM);
        now.clear(Calendar.MILLISECOND);
        return now;
    }

    /**
     * Positive when this day is later than the given one.
     */
    public int daysUntilCounter(DayCounter date) {
        return daysBetween(this.date, date.date);
    }

    public int daysUntil(Calendar date) {
        return daysBetween(this.date, date);
    }

    public long getMillis() {
        return date.getTimeInMillis();
    }

    /**
     * Compares exact millis with today's cleared time, so it is true only when both have the same
     * time-of-day fields cleared.
     */
    public boolean isToday() { return getMillis() == today().getTimeInMillis(); }
}
