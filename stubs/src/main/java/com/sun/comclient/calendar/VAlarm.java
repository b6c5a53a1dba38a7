/* Stand-in for the calendar client classes' VAlarm, written from this project's calls: a VALARM block of an event or to-do. */
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VAlarm extends Component {
    VAlarm(String text) throws ParseException {
        super("VALARM", text);
    }
}
