/* Stand-in for the calendar client classes' DateTime, written from this project's calls: an iCalendar date (yyyyMMdd) or date-time (yyyyMMdd'T'HHmmss, Z for UTC, else in its TZID or local), shown in the time zone set on it. */
package com.sun.comclient.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTime {
    private final Date time;
    private final boolean dateOnly;
    private TimeZone zone;

    DateTime(String value, String tzid) throws ParseException {
        dateOnly = value.length() == 8;
        boolean utc = value.endsWith("Z");
        zone = dateOnly || utc ? TimeZone.getTimeZone("UTC") : tzid != null ? TimeZone.getTimeZone(tzid) : TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        format.setLenient(false);
        format.setTimeZone(zone);
        time = format.parse(utc ? value.substring(0, value.length() - 1) : value);
    }

    /** A date alone stays the same day whatever the zone. */
    public void setTimeZone(TimeZone zone) {
        if (!dateOnly) this.zone = zone;
    }

    public String toString() {
        DateFormat format = dateOnly ? DateFormat.getDateInstance(DateFormat.MEDIUM)
            : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(zone);
        return format.format(time);
    }
}
