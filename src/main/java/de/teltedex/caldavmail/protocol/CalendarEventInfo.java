/*
 * Represents a calendar event read from a CalendarInvitation, keeping the event's stored iCalendar
 * text alongside the copied fields. The plain getters return the copied fields. Show-as, buffers,
 * cancellation, attendee PARTSTATs, optional attendees and reply revisions are parsed again from
 * that text on every call, and none of them is cached. The package-private copy constructor
 * creates one occurrence of a series by replacing its start, end and recurrence ID. The occurrence
 * keeps the series' raw text, so the raw-text getters still read the series' own properties. The
 * attendee readers share one scan that collects ATTENDEE lines only from the body of the first
 * VEVENT.
 */
package de.teltedex.caldavmail.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Client-side calendar event, backed by its stored iCalendar text. */
public final class CalendarEventInfo {
  private final String uid;
  private final String title;
  private final String description;
  private final String location;
  private final long startEpochMillis;
  private final long endEpochMillis;
  private final String timeZoneId;
  private final String organizer;
  private final java.util.List<String> attendees;
  // iCalendar sequence number.
  private final int sequence;
  private final String recurrenceRule;
  private final String recurrenceId;
  private final String periodLabel;
  private final Integer reminderMinutes;
  private final java.util.List<CalendarAttachmentData> attachments;
  private final String resourceUrl;
  private final String etag;
  private final boolean allDay;
  /**
   * Source for every derived getter below; the same text is reused unchanged by occurrences made
   * with the copy constructor.
   */
  private final String rawCalendar;
  /**
   * Used when there is no server resource yet: the resource URL and the ETag both become empty
   * strings.
   */
  public CalendarEventInfo(CalendarInvitation invitation) {
    this(invitation, "", "");
  }
  public CalendarEventInfo(CalendarInvitation invitation,
      String resourceUrl, String etag) {
    this.uid = invitation.getUid();
    this.title = invitation.getSummary();
    this.description = invitation.getDescription();
    this.location = invitation.getLocation();
    this.startEpochMillis = invitation.getStartEpochMillis();
    this.endEpochMillis = invitation.getEndEpochMillis();
    this.timeZoneId = invitation.getTimeZoneId();
    this.organizer = invitation.getOrganizer();
    this.attendees = invitation.getAttendees();
    this.sequence = invitation.getSequence();
    this.recurrenceRule = invitation.getRecurrenceRule();
    this.recurrenceId = invitation.getRecurrenceId();
    this.periodLabel = invitation.getPeriodLabel();
    this.reminderMinutes = invitation.getReminderMinutes();
    this.attachments = invitation.getAttachments();
    // Null resource URL and ETag are normalized to empty strings; the fields taken from the
    // invitation are stored exactly as its getters return them.
    this.resourceUrl = resourceUrl == null ? "" : resourceUrl;
    this.etag = etag != null ? etag : "";
    this.allDay = invitation.isAllDay();
    this.rawCalendar = invitation.getRawCalendar();
  }
  /**
   * Builds one occurrence from source. Only the start, end and recurrenceId differ; all other
   * fields, including the attendee and attachment list references and rawCalendar, are taken over
   * from source.
   */
  CalendarEventInfo(CalendarEventInfo source, long startEpochMillis,
      long endEpochMillis, String recurrenceId) {
    this.uid = source.uid;
    this.title = source.title;
    this.description = source.description;
    this.location = source.location;
    this.startEpochMillis = startEpochMillis;
    this.endEpochMillis = endEpochMillis;
    this.timeZoneId = source.timeZoneId;
    this.organizer = source.organizer;
    this.attendees = source.attendees;
    this.sequence = source.sequence;
    this.recurrenceRule = source.recurrenceRule;
    // This field can differ from the RECURRENCE-ID in rawCalendar, which originalRecurrenceId
    // still reports.
    this.recurrenceId = recurrenceId;
    this.periodLabel = source.periodLabel;
    this.reminderMinutes = source.reminderMinutes;
    this.attachments = source.attachments;
    this.resourceUrl = source.resourceUrl;
    this.etag = source.etag;
    this.allDay = source.allDay;
    this.rawCalendar = source.rawCalendar;
  }
  public String getUid() {
    return this.uid;
  }
  public String getTitle() {
    return this.title;
  }
  public String getDescription() {
    return this.description;
  }
  public String getLocation() {
    return this.location;
  }
  public long getStartEpochMillis() {
    return this.startEpochMillis;
  }
  public long getEndEpochMillis() {
    return this.endEpochMillis;
  }
  public String getTimeZoneId() {
    return this.timeZoneId;
  }
  public String getOrganizer() {
    return this.organizer;
  }
  public java.util.List<String> getAttendees() {
    return this.attendees;
  }
  public int getSequence() {
    return this.sequence;
  }
  public String getRecurrenceRule() {
    return this.recurrenceRule;
  }
  public String getRecurrenceId() {
    return this.recurrenceId;
  }
  public String getPeriodLabel() {
    return this.periodLabel;
  }
  public Integer getReminderMinutes() {
    return this.reminderMinutes;
  }
  public java.util.List<CalendarAttachmentData> getAttachments() {
    return this.attachments;
  }
  public String getResourceUrl() {
    return this.resourceUrl;
  }
  public String getEtag() {
    return this.etag;
  }
  public boolean isAllDay() {
    return this.allDay;
  }
  public CalendarShowAs getShowAs() {
    return CalendarShowAs.fromCalendar(rawCalendar);
  }
  public Integer getBufferBeforeMinutes() {
    return CalendarTimeBufferProperties.read(rawCalendar,
        "X-MORGA-BUFFER-BEFORE");
  }
  public Integer getBufferAfterMinutes() {
    return CalendarTimeBufferProperties.read(rawCalendar,
        "X-MORGA-BUFFER-AFTER");
  }
  /**
   * STATUS is compared case-insensitively, so "cancelled" also counts; any other value, including
   * null, gives false.
   */
  public boolean isCancelled() {
    return "CANCELLED".equalsIgnoreCase(
        CalendarMailScanner.property(rawCalendar, "STATUS"));
  }
  public String getCancellationStamp() {
    return CalendarMailScanner.property(rawCalendar, "X-MORGA-CANCEL");
  }
  public String getCancellationComment() {
    return ICalendarInvitationParser.unescape(
        CalendarMailScanner.property(rawCalendar, "COMMENT"));
  }
  /**
   * Reads the RECURRENCE-ID stored in the raw text rather than the recurrenceId field, which the
   * copy constructor may have replaced.
   */
  String originalRecurrenceId() {
    return CalendarMailScanner.property(rawCalendar, "RECURRENCE-ID");
  }
  String rawCalendar() {
    return this.rawCalendar;
  }
  /**
   * True only when the RECURRENCE-ID line has a name part before its value separator and a
   * non-blank RANGE parameter, e.g. RECURRENCE-ID;RANGE=THISANDFUTURE:<value>; a bare
   * RECURRENCE-ID:<value> gives false.
   */
  boolean hasRangedRecurrenceId() {
    String line = CalendarMailScanner.eventPropertyLine(
        rawCalendar, "RECURRENCE-ID");
    int position = ICalendarInvitationParser.valueSeparator(line);
    return position > 0 && !ICalendarInvitationParser
        .parameter(line.substring(0, position), "RANGE").isBlank();
  }
  /** Reads the stored PARTSTAT for one attendee, upper-cased. */
  public String getAttendeeStatus(String address) {
    // An empty result means either that there is no usable input or that no attendee matched, and
    // callers cannot tell these cases apart.
    if (address == null || address.isBlank()
        || this.rawCalendar == null || this.rawCalendar.isBlank()) {
      return "";
    }
    for (String line : eventAttendeeLines()) {
      int position = ICalendarInvitationParser.valueSeparator(line);
      if (position <= 0) {
        continue;
      }
      String parameters = line.substring(0, position);
      String current = ICalendarInvitationParser.mailValue(line.substring(position + 1));
      // The address is trimmed and compared case-insensitively, and the first matching ATTENDEE
      // line wins if an address appears twice.
      if (current.equalsIgnoreCase(address.trim())) {
        // The status is normalized, e.g. PARTSTAT=accepted yields "ACCEPTED".
        return ICalendarInvitationParser.parameter(
            parameters, "PARTSTAT").trim().toUpperCase(Locale.ROOT);
      }
    }
    return "";
  }
  /** Returns the stored PARTSTAT for each attendee of the event. */
  public Map<String, String> getAttendeeStatuses() {
    // Insertion order follows the ATTENDEE lines. If an address occurs twice, the later line's
    // status replaces the earlier one but keeps the first position.
    Map<String, String> result = new LinkedHashMap<>();
    if (this.rawCalendar == null || this.rawCalendar.isBlank()) {
      return result;
    }
    for (String line : eventAttendeeLines()) {
      int divider = ICalendarInvitationParser.valueSeparator(line);
      if (divider <= 0) {
        continue;
      }
      String parameters = line.substring(0, divider);
      String address = ICalendarInvitationParser.mailValue(
          line.substring(divider + 1));
      if (address.isBlank()) {
        continue;
      }
      String status = ICalendarInvitationParser.parameter(
          parameters, "PARTSTAT").trim().toUpperCase(Locale.ROOT);
      result.put(address, status);
    }
    return result;
  }
  /** Reads the stored RSVP revision for each attendee. */
  public Map<String, String> getAttendeeResponseRevisions() {
    Map<String, String> result = new LinkedHashMap<>();
    // Iterates the attendees field rather than the raw ATTENDEE lines; an attendee with a blank
    // revision property is left out of the map.
    for (String attendee : this.attendees) {
      String name = CalendarMailDavService.replyRevisionKey(attendee);
      String revision = CalendarMailScanner.property(
          this.rawCalendar, name);
      if (!revision.isBlank()) {
        result.put(attendee, revision);
      }
    }
    return result;
  }
  /** Reads optional attendees independently from required attendees. */
  public List<String> getOptionalAttendees() {
    List<String> result = new ArrayList<>();
    if (this.rawCalendar == null || this.rawCalendar.isBlank()) {
      return result;
    }
    for (String line : eventAttendeeLines()) {
      int divider = ICalendarInvitationParser.valueSeparator(line);
      if (divider <= 0) {
        continue;
      }
      String parameters = line.substring(0, divider);
      // ROLE is matched case-insensitively; attendees with any other role or with no ROLE
      // parameter are skipped.
      if (!"OPT-PARTICIPANT".equalsIgnoreCase(
          ICalendarInvitationParser.parameter(parameters, "ROLE"))) {
        continue;
      }
      String address = ICalendarInvitationParser.mailValue(
          line.substring(divider + 1));
      if (!address.isBlank()) {
        result.add(address);
      }
    }
    return result;
  }
  // ATTENDEE lines directly inside the first VEVENT, skipping nested components.
  private List<String> eventAttendeeLines() {
    List<String> result = new ArrayList<>();
    // Depth 0 means no BEGIN:VEVENT has been seen yet, 1 means inside that VEVENT's own body, and
    // values above 1 mean inside a nested component such as an alarm.
    int nested = 0;
    // The text is unfolded before splitting, so a folded ATTENDEE line is seen as one whole line.
    for (String rawLine : ICalendarInvitationParser.unfold(this.rawCalendar).split("\r\n")) {
      String line = rawLine.trim();
      if (nested == 0) {
        if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
          nested = 1;
        }
        continue;
      }
      // Every BEGIN raises the depth, so ATTENDEE lines inside nested components fail the nested
      // == 1 check below.
      if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
        nested++;
      } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
        nested--;
        if (nested == 0) {
          // Returning at the VEVENT's matching END ignores any later VEVENTs, such as overridden
          // occurrences in the same text.
          return result;
        }
      } else if (nested == 1
          && (line.regionMatches(true, 0, "ATTENDEE:", 0, 9)
              || line.regionMatches(true, 0, "ATTENDEE;", 0, 9))) {
        result.add(line);
      }
    }
    // Reached only when the VEVENT is never closed, giving the lines collected so far, or when
    // there is no VEVENT at all, giving an empty list.
    return result;
  }
}
