/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.format;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** The XMPP date and time profiles: 1 date (CCYY-MM-DD), 2 time (hh:mm:ssZ), 3 date-time (CCYY-MM-DDThh:mm:ssZ). */
public class DateTimeProfileFormat {
    private final int profile;

    private DateTimeProfileFormat(int profile) { this.profile = profile; }

    public static DateTimeProfileFormat getInstance(int profile) {
        if (profile < 1 || profile > 3) throw new IllegalArgumentException("profile " + profile);
        return new DateTimeProfileFormat(profile);
    }

    public String format(Date d) {
        OffsetDateTime t = d.toInstant().atOffset(ZoneOffset.UTC).withNano(0);
        return profile == 1 ? t.toLocalDate().toString()
                : profile == 2 ? DateTimeFormatter.ISO_LOCAL_TIME.format(t.toLocalTime()) + "Z"
                : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(t.toLocalDateTime()) + "Z";
    }

    public Date parse(String s) throws ParseException {
        try {
            if (profile == 1) return Date.from(LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant());
            if (profile == 2) return Date.from(OffsetTime.parse(s).atDate(LocalDate.now(ZoneOffset.UTC)).toInstant());
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException | NullPointerException e) {
            throw new ParseException("not an XMPP " + (profile == 1 ? "date" : profile == 2 ? "time" : "date-time") + ": " + s, 0);
        }
    }
}
