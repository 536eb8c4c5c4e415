/*
 * Builds iCalendar text from Android calendar rows, and normalizes and compares the recurrence
 * date lists and zone IDs those rows carry. compose pairs each export event with the native row at
 * the same index. From each row it renders STATUS, CLASS, ATTENDEE and VALARM text, and hands
 * those strings with the end-timezone column to CalendarFileCodec.writeNative. Any value it cannot
 * represent throws AndroidCalendarProjection.Unsupported with a short reason code. normalizeDates
 * emits comma-joined UTC stamps in the same form that sameNormalizedDates accepts and compares as
 * sets.
 */
package de.teltedex.caldavmail.protocol;

import android.provider.CalendarContract;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Composes original iCalendar content directly from validated CalendarContract rows. */
public final class AndroidCalendarOriginalComposer {
  private AndroidCalendarOriginalComposer() {}

  /**
   * Compares both lists as sets, so order and repeats do not matter; for example
   * "20240101T100000Z,20240102T100000Z" equals the same two dates reversed. Any token not in UTC
   * basic form, or not parseable, makes the result false.
   */
  public static boolean sameNormalizedDates(String first, String second) {
    if (first == null || second == null || first.isEmpty() || second.isEmpty())
      return false;
    java.util.List<java.util.Set<String>> normalized = new java.util.ArrayList<>();
    for (String value : List.of(first, second)) {
      var dates = new java.util.HashSet<String>();
      // The -1 limit keeps empty tokens, so a trailing comma yields an empty token that fails the
      // pattern.
      for (String token : value.split(",", -1)) {
        if (!token.matches("[0-9]{8}T[0-9]{6}Z")
            || CalDavEventReader.parseCalendarInstant(token, ZoneOffset.UTC).isEmpty())
          return false;
        dates.add(token);
      }
      normalized.add(dates);
    }
    return normalized.get(0).equals(normalized.get(1));
  }

  /**
   * Two zones match if they are equal, or if both have fixed-offset rules with the same offset.
   * For example "UTC" and "Z" match at offset zero. A null or unknown ID makes ZoneId.of throw,
   * which yields false.
   */
  public static boolean sameNativeZone(String first, String second) {
    try {
      ZoneId firstZone = ZoneId.of(first);
      ZoneId secondZone = ZoneId.of(second);
      if (firstZone.equals(secondZone))
        return true;
      // Checking the epoch is enough because a fixed-offset rule gives the same offset at every
      // instant.
      return firstZone.getRules().isFixedOffset()
          && secondZone.getRules().isFixedOffset()
          && firstZone.getRules().getOffset(Instant.EPOCH)
              .equals(secondZone.getRules().getOffset(Instant.EPOCH));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * A leading "zone;" prefix overrides fallbackZone for the dates after the semicolon.
   */
  public static String normalizeDates(String raw, boolean allDay, String fallbackZone) {
    if (raw == null || raw.isEmpty())
      return "";
    String dates = raw;
    String zone = fallbackZone;
    int separator = raw.indexOf(';');
    if (separator >= 0) {
      zone = raw.substring(0, separator);
      dates = raw.substring(separator + 1);
    }
    ZoneId context = CalendarTimeZones.resolve(zone);
    LinkedHashSet<String> result = new LinkedHashSet<>();
    DateTimeFormatter utcFormatter =
        DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    // Every token must yield an instant, or the whole call throws recurrence_date and returns
    // nothing partial.
    for (String date : dates.split(",", -1)) {
      Instant instant;
      // Bare all-day dates are pinned to UTC midnight, so 20240101 becomes 20240101T000000Z.
      if (allDay && date.matches("[0-9]{8}")) {
        instant = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE)
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant();
      } else {
        instant = CalDavEventReader.parseCalendarInstant(date, context)
            .orElseThrow(() -> unsupported("recurrence_date"));
      }
      // All-day values given as date-times must also fall exactly on UTC midnight.
      if (allDay && !instant.atOffset(ZoneOffset.UTC).toLocalTime().equals(LocalTime.MIDNIGHT))
        throw unsupported("recurrence_date");
      // The LinkedHashSet drops repeated instants and keeps first-seen order; for example, all-day
      // "20240101,20240101" returns one stamp.
      result.add(utcFormatter.format(instant));
    }
    return String.join(",", result);
  }

  /**
   * The two lists are paired by index, so they must be non-empty and of equal length. The extras
   * and endZones lists built here stay index-aligned with events.
   */
  public static String compose(
      List<CalendarFileCodec.ExportEvent> events,
      List<AndroidCalendarProjection.Event> nativeEvents) {
    if (events.isEmpty() || events.size() != nativeEvents.size())
      throw unsupported("native_create_content");
    var extras = new java.util.ArrayList<String>();
    var endZones = new java.util.ArrayList<String>();
    for (int index = 0; index < events.size(); ++index) {
      var event = events.get(index);
      var nativeEvent = nativeEvents.get(index);
      // Attendees and alarms come only from the native row below, so an export event that already
      // carries attendees, reminders or a cancellation is rejected.
      if (!event.event().getAttendees().isEmpty()
          || event.event().getReminderMinutes() != null
          || event.cancellation() != null)
        throw unsupported("native_create_content");
      StringBuilder out = new StringBuilder();
      var values = nativeEvent.values();
      // A missing status column defaults to "1" before it is mapped through originalStatus.
      String status =
          Objects.requireNonNullElse(values.get(CalendarContract.Events.STATUS), "1");
      out.append("STATUS:")
          .append(AndroidCalendarProjection.originalStatus(status))
          .append("\r\n");
      // A missing access level defaults to "0", which writes no CLASS line; 1, 2 and 3 map to
      // CONFIDENTIAL, PRIVATE and PUBLIC, and any other value throws.
      String privacy =
          Objects.requireNonNullElse(values.get(CalendarContract.Events.ACCESS_LEVEL), "0");
      if (!privacy.equals("0"))
        out.append("CLASS:")
            .append(switch (privacy) {
              case "1" -> "CONFIDENTIAL";
              case "2" -> "PRIVATE";
              case "3" -> "PUBLIC";
              default -> throw unsupported("classification");
            })
            .append("\r\n");
      for (var attendee : nativeEvent.attendees()) {
        String email = attendee.email();
        // The email is written unquoted after mailto:, so it must contain '@' and no control
        // character, space, DEL, ':', ';' or ','.
        if (email == null
            || !email.contains("@")
            || email.chars().anyMatch(c -> c <= 0x20 || c == 0x7f || c == ':' || c == ';' || c == ','))
          throw unsupported("attendee_identity");
        String role =
            switch (attendee.type()) {
              case CalendarContract.Attendees.TYPE_OPTIONAL -> "OPT-PARTICIPANT";
              case CalendarContract.Attendees.TYPE_NONE -> "NON-PARTICIPANT";
              // Resource and required attendees share REQ-PARTICIPANT; the CUTYPE=RESOURCE
              // parameter appended below tells them apart.
              case CalendarContract.Attendees.TYPE_RESOURCE,
                  CalendarContract.Attendees.TYPE_REQUIRED -> "REQ-PARTICIPANT";
              default -> throw unsupported("attendee_role");
            };
        String partstat =
            switch (attendee.status()) {
              case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED -> "ACCEPTED";
              case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED -> "DECLINED";
              case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE -> "TENTATIVE";
              // INVITED and NONE share NEEDS-ACTION; the X-MORGA-NATIVE-STATUS=0 parameter
              // appended below marks the NONE case.
              case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED,
                  CalendarContract.Attendees.ATTENDEE_STATUS_NONE -> "NEEDS-ACTION";
              default -> throw unsupported("attendee_status");
            };
        if (attendee.relationship() < 0 || attendee.relationship() > 4)
          throw unsupported("attendee_relationship");
        out.append("ATTENDEE;ROLE=").append(role).append(";PARTSTAT=").append(partstat);
        if (attendee.type() == CalendarContract.Attendees.TYPE_RESOURCE)
          out.append(";CUTYPE=RESOURCE");
        if (attendee.status() == CalendarContract.Attendees.ATTENDEE_STATUS_NONE)
          out.append(";X-MORGA-NATIVE-STATUS=0");
        // The relationship is written only when it differs from what the organizer match implies.
        // For example, a non-organizer row with relationship 0 gets X-MORGA-NATIVE-RELATIONSHIP=0.
        int inferred =
            email.equalsIgnoreCase(event.event().getOrganizer())
                ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER
                : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
        if (attendee.relationship() != inferred)
          out.append(";X-MORGA-NATIVE-RELATIONSHIP=").append(attendee.relationship());
        if (attendee.name() != null && !attendee.name().isEmpty())
          out.append(";CN=").append(parameter(attendee.name()));
        out.append(":mailto:").append(email).append("\r\n");
      }
      // Only alert reminders with non-negative minutes pass. Each becomes a DISPLAY alarm whose
      // description is the escaped event title; for example, 15 minutes gives TRIGGER:-PT15M.
      for (var reminder : nativeEvent.reminders()) {
        if (reminder.method() != CalendarContract.Reminders.METHOD_ALERT
            || reminder.minutes() < 0)
          throw unsupported("alarm_action");
        out.append("BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:")
            .append(CalDavEventWriter.escape(event.event().getTitle()))
            .append("\r\nTRIGGER:-PT")
            .append(reminder.minutes())
            .append("M\r\nEND:VALARM\r\n");
      }
      extras.add(out.toString());
      // A missing end timezone is passed as an empty string, so the list keeps one entry per
      // event.
      endZones.add(Objects.requireNonNullElse(
          values.get(CalendarContract.Events.EVENT_END_TIMEZONE), ""));
    }
    return CalendarFileCodec.writeNative(events, extras, endZones);
  }

  /**
   * Quotes a parameter value with caret escapes. ^ is escaped first so the ^ added later is not
   * doubled, and CRLF is folded to LF first so it yields one ^n. For example, a"b becomes "a^'b".
   */
  private static String parameter(String value) {
    return "\""
        + value
            .replace("^", "^^")
            .replace("\"", "^'")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\n", "^n")
        + "\"";
  }

  /**
   * Returns rather than throws, so callers can either throw the result or pass the method to
   * orElseThrow.
   */
  private static AndroidCalendarProjection.Unsupported unsupported(String code) {
    return new AndroidCalendarProjection.Unsupported(code);
  }
}
