/*
 * Carries one event's data as an immutable value. The two shorter constructors delegate to the
 * full one: the first supplies showAs BUSY, the second supplies null for both buffers. The full
 * constructor replaces null strings with empty ones and null collections with empty ones. It
 * copies the lists and the map into unmodifiable collections, raises a negative sequence to 0, and
 * rejects a null showAs. Reminder and buffer minutes stay nullable, so null remains distinct from
 * 0.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable calendar event data. */
public final class CalendarEventPayload {
  private final String uid;
  private final String title;
  private final String description;
  private final String location;
  private final long startEpochMillis;
  private final long endEpochMillis;
  private final String timeZoneId;
  private final String organizer;
  private final java.util.List<String> attendees;
  private final java.util.List<String> optionalAttendees;
  /**
   * Map.copyOf gives no defined iteration order, so any order in the caller's map, such as the
   * LinkedHashMap from CalendarEventInfo, is not preserved here.
   */
  private final Map<String, String> attendeeStatuses;
  // iCalendar sequence number.
  private final int sequence;
  private final String recurrenceRule;
  /**
   * Stored as given, with no null replacement or range check.
   */
  private final Integer reminderMinutes;
  private final java.util.List<CalendarAttachmentData> attachments;
  private final String resourceUrl;
  private final String etag;
  private final boolean allDay;
  /**
   * Null when one of the shorter constructors is used; neither buffer is clamped or checked.
   */
  private final Integer bufferBeforeMinutes;
  private final Integer bufferAfterMinutes;
  private final CalendarShowAs showAs;
  /**
   * Delegates to the constructor below with showAs BUSY, which then passes null for both buffers.
   */
  public CalendarEventPayload(String uid, String title,
      String description, String location, long startEpochMillis,
      long endEpochMillis, String timeZoneId, String organizer,
      java.util.List<String> attendees,
      java.util.List<String> optionalAttendees,
      Map<String, String> attendeeStatuses, int sequence,
      String recurrenceRule, Integer reminderMinutes,
      java.util.List<CalendarAttachmentData> attachments, String resourceUrl,
      String etag, boolean allDay) {
    this(uid, title, description, location, startEpochMillis, endEpochMillis,
        timeZoneId, organizer, attendees, optionalAttendees, attendeeStatuses, sequence,
        recurrenceRule, reminderMinutes, attachments,
        resourceUrl, etag, allDay, CalendarShowAs.BUSY);
  }
  /**
   * Delegates to the full constructor with both buffer values null.
   */
  public CalendarEventPayload(String uid, String title,
      String description, String location, long startEpochMillis,
      long endEpochMillis, String timeZoneId, String organizer,
      java.util.List<String> attendees,
      java.util.List<String> optionalAttendees,
      Map<String, String> attendeeStatuses, int sequence,
      String recurrenceRule, Integer reminderMinutes,
      java.util.List<CalendarAttachmentData> attachments, String resourceUrl,
      String etag, boolean allDay, CalendarShowAs showAs) {
    this(uid, title, description, location, startEpochMillis, endEpochMillis,
        timeZoneId, organizer, attendees, optionalAttendees, attendeeStatuses, sequence, recurrenceRule,
        reminderMinutes, attachments, resourceUrl, etag, allDay, showAs,
        null, null);
  }
  /**
   * All constructors end here, so every normalization rule of the class lives in this body.
   */
  public CalendarEventPayload(String uid, String title,
      String description, String location, long startEpochMillis,
      long endEpochMillis, String timeZoneId, String organizer,
      java.util.List<String> attendees,
      java.util.List<String> optionalAttendees,
      Map<String, String> attendeeStatuses, int sequence,
      String recurrenceRule, Integer reminderMinutes,
      java.util.List<CalendarAttachmentData> attachments, String resourceUrl,
      String etag, boolean allDay, CalendarShowAs showAs,
      Integer bufferBeforeMinutes, Integer bufferAfterMinutes) {
    this.bufferBeforeMinutes = bufferBeforeMinutes;
    this.bufferAfterMinutes = bufferAfterMinutes;
    this.uid = uid == null ? "" : uid;
    this.title = title == null ? "" : title;
    this.description = description == null ? "" : description;
    this.location = location == null ? "" : location;
    this.startEpochMillis = startEpochMillis;
    this.endEpochMillis = endEpochMillis;
    this.timeZoneId = timeZoneId == null ? "" : timeZoneId;
    this.organizer = organizer == null ? "" : organizer;
    // List.copyOf detaches the field from the caller's list, so later changes to that list are not
    // seen. It throws NullPointerException if any element is null, which makes this constructor
    // fail.
    this.attendees = attendees == null ? Collections.emptyList() : java.util.List.copyOf(attendees);
    this.optionalAttendees = optionalAttendees == null
        ? Collections.emptyList() : java.util.List.copyOf(optionalAttendees);
    // Map.copyOf throws NullPointerException for a null key or value and for duplicate keys; an
    // unmodifiable copy is kept otherwise.
    this.attendeeStatuses = attendeeStatuses == null
        ? Collections.emptyMap() : Map.copyOf(attendeeStatuses);
    // A negative sequence is raised to 0, e.g. -3 becomes 0, while 5 stays 5.
    this.sequence = Math.max(0, sequence);
    this.recurrenceRule = recurrenceRule == null ? "" : recurrenceRule;
    this.reminderMinutes = reminderMinutes;
    // Attachments follow the same rule as attendees: null becomes an empty list, and a null
    // element throws NullPointerException.
    this.attachments = attachments == null ? Collections.emptyList() : java.util.List.copyOf(attachments);
    this.resourceUrl = resourceUrl == null ? "" : resourceUrl;
    this.etag = etag != null ? etag : "";
    this.allDay = allDay;
    // A null showAs fails construction, so getShowAs can never return null.
    this.showAs = Objects.requireNonNull(showAs);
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
  public java.util.List<String> getOptionalAttendees() {
    return this.optionalAttendees;
  }
  public Map<String, String> getAttendeeStatuses() {
    return this.attendeeStatuses;
  }
  public int getSequence() {
    return this.sequence;
  }
  public String getRecurrenceRule() {
    return this.recurrenceRule;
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
  public Integer getBufferBeforeMinutes() {
    return this.bufferBeforeMinutes;
  }
  public Integer getBufferAfterMinutes() {
    return this.bufferAfterMinutes;
  }
  public CalendarShowAs getShowAs() {
    return this.showAs;
  }
}
