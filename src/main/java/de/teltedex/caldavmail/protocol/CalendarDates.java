package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;

/**
 * Calendar date and time-zone helpers shared by protocol adapters.
 */
public final class CalendarDates {
  /**
   * STRICT with 'uuuu' rejects impossible dates such as month 02 day 30 instead of adjusting them.
   */
  static final DateTimeFormatter LOCAL_DATE_TIME =
      DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss", Locale.ROOT)
          .withResolverStyle(ResolverStyle.STRICT);
  /**
   * 'X' accepts a trailing Z or a numeric offset.
   */
  static final DateTimeFormatter UTC_DATE_TIME =
      DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmssX", Locale.ROOT)
          .withResolverStyle(ResolverStyle.STRICT);
  private CalendarDates() {}
  /** Resolves a stored calendar zone, falling back to the current local zone. */
  public static ZoneId zoneOrLocal(String id) {
    // id must not be null. Blank and unknown ids both fall back to the parsing-context zone.
    if (id.isBlank()) {
      return CalendarParsingContext.zone();
    }
    try {
      return CalendarTimeZones.resolve(id);
    } catch (DateTimeException unknown) {
      return CalendarParsingContext.zone();
    }
  }
  /** Returns the UTC midnight marker representing an event's calendar day. */
  public static long dayInUtc(long epochMillis, String timeZoneId) {
    // Example: an event at 23:30 UTC in a zone at UTC+1 falls on the next local day, and the
    // result is 00:00 UTC of that day.
    return Instant.ofEpochMilli(epochMillis)
        .atZone(zoneOrLocal(timeZoneId)).toLocalDate()
        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }
  /** Parses a wire iCalendar date/time and converts it to epoch milliseconds. */
  public static Long recurrenceStart(String recurrenceId,
      String timeZoneId) {
    // An empty parse result becomes null rather than an exception.
    return CalDavEventReader.parseCalendarInstant(
        recurrenceId, zoneOrLocal(timeZoneId)).map(Instant::toEpochMilli)
        .orElse(null);
  }
}
