/*
 * Converts between UTC timestamp strings of the form yyyy-MM-dd'T'HH:mm:ss.S'Z' and Date, and
 * turns Dates into display strings. Each method builds its own SimpleDateFormat, so no formatter
 * state is shared between calls. The timestamp and countdown methods work in UTC, while the
 * display formatters use the device's default time zone and locale.
 */
package com.mivilia.hgr.util;

import com.mivilia.hgr.app.Constants;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Parsing with a ParsePosition returns null instead of throwing when the text doesn't match,
     * for example when the fractional part is missing. The S field is read as a count of
     * milliseconds, so ".5" gives 5 ms, not 500.
     */
    public static Date getDateFromTs(String dateString) {
        String format = "yyyy-MM-dd'T'HH:mm:ss.S'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(dateString, new ParsePosition(0));
    }

    /**
     * A single S prints milliseconds unpadded (5 ms gives ".5", 500 ms gives ".500"), which
     * getDateFromTs reads back to the same value.
     */
    public static String getTsFromDate(Date date) {
        String format = "yyyy-MM-dd'T'HH:mm:ss.S'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * The gap is turned into a Date counted from the epoch and formatted in UTC, so HH:mm shows
     * its hours and minutes: 90 minutes gives "01:30". Gaps of 24 hours or more wrap, so 25 hours
     * gives "01:00". A past nextTime returns null.
     */
    public static String getTimeLeft(Date nextTime) {
        Date curTime = new Date();

        if (curTime.after(nextTime)) {
            return null;
        }

        Date result = new Date(nextTime.getTime() - curTime.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(result);
    }

    public static String dateRange(String from, String to){
        Date timeFrom = getDateFromTs(from);
        Date timeTo = getDateFromTs(to);

        // Both ends are parsed as UTC but formatted in the default time zone, so the displayed day
        // can differ from the UTC day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");

        // ranges longer than one day show both ends
        return timeTo.getTime() - timeFrom.getTime() > 24 * Constants.HOUR ?
                sdf.format(timeFrom) + " - " + sdf.format(timeTo) : sdf.format(timeFrom);
    }

    public static String convertDateToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        return sdf.format(date);
    }

    public static String convertDateToStringWithWeek(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM");
        return sdf.format(date);
    }

    /**
     * hh is the 12-hour clock and this pattern has no AM/PM marker, so 14:30 and 02:30 both show
     * "02:30".
     */
    public static String convertDateToStringWithTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 'at' hh:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Fields run from year down to second, so filenames built this way sort in time order.
     */
    public static String convertDateToFilenameString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(date);
    }

    public static String convertDateToOngoingString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("'ONGOING @' hh:mm a");
        return sdf.format(date);
    }

    public static String convertDateToFullString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE '//' dd MMM yyyy '@' hh:mm a");
        return sdf.format(date);
    }

    public static String convertDateToShortString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM hh a");
        return sdf.format(date);
    }

    /**
     * Uses the 24-hour clock in the default time zone, unlike the UTC-based HH:mm in getTimeLeft.
     */
    public static String convertDateToHHmm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    public static String convertDateTohhmma(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(date);
    }

    /**
     * The UTC timestamp is shown in the device's time zone, so 23:30Z on one day appears as the
     * next day in zones east of UTC.
     */
    public static String convertTsToString(String timestampString) {
        Date date = TimeUtils.getDateFromTs(timestampString);
        return convertDateToString(date);
    }

    public static String convertTsToStringWithWeek(String timestampString) {
        Date date = TimeUtils.getDateFromTs(timestampString);
        return convertDateToStringWithWeek(date);
    }

    public static String convertTsToStringWithTime(String timestampString) {
        Date date = TimeUtils.getDateFromTs(timestampString);
        return convertDateToStringWithTime(date);
    }
}
