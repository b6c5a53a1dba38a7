/* Stand-in for the calendar client classes' VTodo, written from this project's calls: the first VTODO of an iCalendar text. */
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VTodo extends Component {
    public VTodo(String text) throws ParseException {
        super("VTODO", text);
    }

    public DateTime getDueTime() throws ParseException { return date("DUE"); }
}
