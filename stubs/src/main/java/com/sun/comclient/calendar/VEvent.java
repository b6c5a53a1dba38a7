/* Stand-in for the calendar client classes' VEvent, written from this project's calls: the first VEVENT of an iCalendar text. */
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VEvent extends Component {
    public VEvent(String text) throws ParseException {
        super("VEVENT", text);
    }

    public String getLocation() { return text("LOCATION"); }

    public DateTime getStart() throws ParseException { return date("DTSTART"); }

    /** Without DTEND the event ends when it starts. */
    public DateTime getEndTime() throws ParseException {
        DateTime end = date("DTEND");
        return end != null ? end : getStart();
    }
}
