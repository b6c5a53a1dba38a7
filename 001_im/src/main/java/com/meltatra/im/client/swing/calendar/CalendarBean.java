package com.meltatra.im.client.swing.calendar;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.util.StringUtility;

import java.util.TimeZone;

public class CalendarBean extends MessengerBeanFactory
    implements MessengerMessageListener {

    /**
     * Content type under which init registers this object as a message listener.
     */
    private static final String CONTENTTYPE_TEXTCALENDAR = "text/calendar";

    private static final String DESCRIPTION_MACRO = "{DESCRIPTION}";
    private static final String LOCATION_MACRO = "{LOCATION}";
    private static final String SUMMARY_MACRO = "{SUMMARY}";
    private static final String DTSTART_MACRO = "{DTSTART}";
    private static final String DTEND_MACRO = "{DTEND}";   
    private static final String DTDUE_MACRO = "{DTDUE}";   
    private static final String OWNER_MACRO = "{OWNER}";
    private static final String ALARM_DESCRIPTION_MACRO = "{ALARM_DESCRIPTION}";

    /**
     * The code treats a null from getString as a missing key.
     */
    private static SafeResourceBundle rb
        = new SafeResourceBundle ("com.meltatra.im.client.swing.calendar.calendar");

    /**
     * Stays null until init succeeds, so a message handled earlier throws in showCalendarPopup and
     * is only logged by the catch in onMessage.
     */
    MessengerAppContext appContext = null;

    private void showCalendarPopup(String originator, String subject, String body) {
        Manager.Out("[calreminder] originator: " + originator);
        Manager.Out("[calreminder] subject   : " + subject);
        Manager.Out("[calreminder] content   : " + body);

        appContext.displayBotAlert(originator, subject, body);
    }
     

    public void onMessage(ReadOnlyMessage message) {

        // A configured originator overrides the sender; it is null when the key is missing or
        // blank, and then the message's own originator is used.
        String originator = _originator;

        try {
            String subject = message.getHeader("subject");
            String content = message.getContent();

            Manager.Out("New Calendar reminder received: \n" + content);

            Manager.Out("[calreminder] subject   : " + subject);
            Manager.Out("[calreminder] parsing:\n" + content);

            // Returns before any parsing when the user has turned reminders off.
            if (!iIMPropsUtil.getCalendarReminder(CurrentUserManager.getCurrentUserProperties())) {
                Manager.Out("Calendar popup is disabled.");
                return;
            }

            if (originator == null) {
                originator = message.getOriginator();
            }

            // The raw subject is itself the bundle key. With no entry, a subject such as
            // "x.alarm.event" gets the alarm default because ".alarm." is found at index 1. A
            // match at index 0 does not count.
            String  tempSubject = rb.getString(subject);
            if (tempSubject == null) {
                if (subject.indexOf(".alarm.") > 0) {
                    tempSubject = _defaultAlarmSubject;
                } else {
                    tempSubject = _defaultSubject;
                }
            }

            // parse as the type named by the subject, falling back to the other type
            if (subject.endsWith(".event")) {
                try {
                    content = getEventContent(_eventTextFormat, content);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        content = getTodoContent(_todoTextFormat, content);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        content = null;
                    }
                }
            } else {
                 try {
                     content = getTodoContent(_todoTextFormat, content);
                 } catch (Exception e) {
                     e.printStackTrace();
                     try {
                         content = getEventContent(_eventTextFormat, content);
                     } catch (Exception ee) {
                         ee.printStackTrace();
                         content = null;
                     }
                 }
            }

            // Content is null only when both parsers threw for this message.
            if (content == null) {
                if (subject.indexOf(".alarm.") > 0) {
                    content = _defaultAlarmText;
                } else {
                    content = _defaultText;
                }
            }

            showCalendarPopup(originator, tempSubject, content);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void init() {
        try {
            Manager.Out("[calreminder] init");
            appContext = MessengerAppContext.getAppContext();
            appContext.addMessageListener(CONTENTTYPE_TEXTCALENDAR, this);
        } catch (MessengerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dt to the default time zone before formatting, so times appear in local time. A
     * null dt leaves the placeholder in the text.
     */
    private String substituteDate(String in, String macro, DateTime dt) {
        if (dt != null) {
            dt.setTimeZone(TimeZone.getDefault());
            return StringUtility.substitute(in, macro, dt.toString());        
        }
        return in;
    }
 
    /**
     * Replaces the five HTML-special characters with entities so parsed values cannot inject
     * markup into the alert; null passes through as null.
     */
    private static String escapeHtml(String in) {
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(in.length());
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private String unescape(String in) {
        // Escaping must run before the <br> substitution, or the inserted tag would itself become
        // &lt;br&gt;. Backslash is not escaped, so the literal \r\n, \; and \: sequences survive
        // to be replaced.
        String out = StringUtility.substitute(escapeHtml(in), "\\r\\n", "<br>");
        out = StringUtility.substitute(out, "\\;", ";");
        out = StringUtility.substitute(out, "\\:", ":");
        return out;
    }

    private String getEventContent(String format, String content) throws Exception {
        String s = content;

        int bindex = content.indexOf("BEGIN:VEVENT");
        int eindex = content.indexOf("END:VEVENT");
        // Cuts out the block from BEGIN:VEVENT through its end marker; the added 10 is the length
        // of "END:VEVENT". For example, markers at 15 and 200 give the substring 15 to 210. A
        // block starting at index 0, or with no markers, is parsed as the whole content.
        if (bindex > 0 && eindex > bindex) {
            s = content.substring(bindex, eindex+10);
        }
        VEvent c = new VEvent(s);

        String out = StringUtility.substitute(format, LOCATION_MACRO, escapeHtml(c.getLocation()));
        out = substituteDate(out, DTSTART_MACRO, c.getStart());
        out = substituteDate(out, DTEND_MACRO, c.getEndTime());
        if (c.getEndTime() != null) {
            out = StringUtility.substitute(out, DTEND_MACRO, c.getEndTime().toString());
        }
        out = StringUtility.substitute(out, SUMMARY_MACRO, escapeHtml(c.getSummary()));
        // The description alone also goes through unescape, so its escaped line breaks become br
        // tags; location and summary are only HTML-escaped.
        if (c.getDescription() != null) {
            out = StringUtility.substitute(out, DESCRIPTION_MACRO, unescape(c.getDescription()));
        } else {
            out = StringUtility.substitute(out, DESCRIPTION_MACRO, "");
        }
        // Only the first alarm's description is used; with no alarms the placeholder is blanked.
        VAlarm[] alarm = c.getAlarmComponents();
        if (alarm != null && alarm.length > 0) {
            out = substituteAlarm(out, alarm[0]);
        } else { 
            out = StringUtility.substitute(out, ALARM_DESCRIPTION_MACRO, "");
        }
 
        return out;
    }

    /**
     * A null alarm description blanks the placeholder instead of leaving it in the text.
     */
    private String substituteAlarm(String in, VAlarm alarm) {
        String desc = alarm.getDescription();
        if (desc != null) {
            return StringUtility.substitute(in, ALARM_DESCRIPTION_MACRO, unescape(desc));
        } else {
            return StringUtility.substitute(in, ALARM_DESCRIPTION_MACRO, "");
        }
    }
   
    private String getTodoContent(String format, String content) throws Exception {
        String s = content;

        int bindex = content.indexOf("BEGIN:VTODO");
        int eindex = content.indexOf("END:VTODO");
        // The added 9 is the length of "END:VTODO", so the end marker is kept in the parsed block.
        if (bindex > 0 && eindex > bindex) {
            s = content.substring(bindex, eindex+9);
        }
        VTodo c = new VTodo(s);

        String out = substituteDate(format, DTDUE_MACRO, c.getDueTime());
        out = StringUtility.substitute(out, SUMMARY_MACRO, escapeHtml(c.getSummary()));
        if (c.getDescription() != null) {
            out = StringUtility.substitute(out, DESCRIPTION_MACRO, unescape(c.getDescription()));
        } else {
            out = StringUtility.substitute(out, DESCRIPTION_MACRO, "");
        }
        VAlarm[] alarm = c.getAlarmComponents();
        if (alarm != null && alarm.length > 0) {
            out = substituteAlarm(out, alarm[0]);
        } else { 
            out = StringUtility.substitute(out, ALARM_DESCRIPTION_MACRO, "");
        }

        return out;
    }
   
    /**
     * Bundle values read once when the class loads; onMessage falls back to the defaults when a
     * subject has no bundle key or parsing fails.
     */
    private static String _originator;
    private static String _defaultAlarmSubject;
    private static String _defaultSubject;
    private static String _defaultAlarmText;
    private static String _defaultText;
    private static String _eventTextFormat;
    private static String _todoTextFormat;
  
    static {
        // A blank configured originator is turned into null so onMessage uses the message's
        // sender.
        _originator = rb.getString("calendar.originator");
        if (_originator != null) {
            _originator = _originator.trim();
            if (_originator.length() == 0) {
                _originator = null;
            }
        }
	_defaultAlarmSubject = rb.getString("calendar.alarm");
	_defaultSubject = rb.getString("calendar.notification");
	_defaultAlarmText = rb.getString("calendar.alarm.text");
        _defaultText = rb.getString("calendar.notification.text");

        // Templates that contain the placeholders above; getEventContent and getTodoContent fill
        // them.
        _eventTextFormat = rb.getString("calendar.format.event");
        _todoTextFormat = rb.getString("calendar.format.todo");
    }
}
