/* Stand-in for the calendar client classes' iCalendar component, written from this project's calls: it reads the properties of one component (lines unfolded, NAME;params:value, text left escaped as it came) and the VALARM blocks inside it. */
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Component {
    private final Map<String, String[]> properties = new HashMap<>();
    private final List<VAlarm> alarms = new ArrayList<>();

    Component(String name, String text) throws ParseException {
        boolean in = false;
        int depth = 0;
        StringBuilder nested = null;
        for (String line : text.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            if (!in) {
                in = line.trim().equalsIgnoreCase("BEGIN:" + name);
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6) && depth++ == 0) nested = new StringBuilder();
            if (depth > 0) {
                nested.append(line).append("\r\n");
                if (line.regionMatches(true, 0, "END:", 0, 4) && --depth == 0
                        && nested.toString().regionMatches(true, 0, "BEGIN:VALARM", 0, 12)) {
                    alarms.add(new VAlarm(nested.toString()));
                }
                continue;
            }
            if (line.trim().equalsIgnoreCase("END:" + name)) break;
            int colon = -1;
            boolean quoted = false;
            for (int i = 0; i < line.length() && colon < 0; i++) {
                if (line.charAt(i) == '"') quoted = !quoted;
                else if (line.charAt(i) == ':' && !quoted) colon = i;
            }
            if (colon < 0) continue;
            String[] head = line.substring(0, colon).split(";", 2);
            properties.putIfAbsent(head[0].trim().toUpperCase(),
                new String[] { head.length > 1 ? head[1] : "", line.substring(colon + 1) });
        }
        if (!in) throw new ParseException("No " + name + " component", 0);
    }

    String text(String property) {
        String[] p = properties.get(property);
        return p == null ? null : p[1];
    }

    DateTime date(String property) throws ParseException {
        String[] p = properties.get(property);
        if (p == null) return null;
        String tzid = null;
        for (String param : p[0].split(";")) {
            if (param.regionMatches(true, 0, "TZID=", 0, 5)) tzid = param.substring(5).replace("\"", "");
        }
        return new DateTime(p[1].trim(), tzid);
    }

    public String getSummary() { return text("SUMMARY"); }

    public String getDescription() { return text("DESCRIPTION"); }

    public VAlarm[] getAlarmComponents() { return alarms.toArray(new VAlarm[0]); }
}
