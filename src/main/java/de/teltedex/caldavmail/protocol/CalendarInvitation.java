/*
 * Holds one parsed event as an immutable value. The constructor replaces a null for every text
 * field except uid with "", and a null list with an empty one. It copies the attendee and
 * attachment lists, so the getters never return null for those fields. Two methods compute answers
 * from the stored data: isActionableRequest reads the method, and getShowAs reads rawCalendar.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/**
 * One VEVENT as ICalendarInvitationParser read it, from a mail or a file. Times are epoch
 * milliseconds; timeZoneId is the zone the event is shown in; rawCalendar is the whole calendar
 * text with CRLF line ends. reminderMinutes is null when the event has no usable alarm.
 */
public final class CalendarInvitation {
    private final String method;
    private final String uid;
    private final int sequence;
    private final String summary;
    private final String description;
    private final String location;
    private final String organizer;
    private final List<String> attendees;
    private final long startEpochMillis;
    private final long endEpochMillis;
    private final String timeZoneId;
    private final String recurrenceRule;
    private final String recurrenceId;
    /**
     * A boxed Integer, so "no usable alarm" (null) stays distinct from a reminder at 0 minutes.
     */
    private final Integer reminderMinutes;
    private final List<CalendarAttachmentData> attachments;
    private final String periodLabel;
    private final String rawCalendar;
    private final boolean allDay;

    /**
     * List.copyOf takes a snapshot, so later changes to the caller's lists do not show here; it
     * also throws NullPointerException when a list holds a null element.
     */
    public CalendarInvitation(String method, String uid, int sequence, String summary, String description,
                              String location, String organizer, List<String> attendees, long startEpochMillis,
                              long endEpochMillis, String timeZoneId, String recurrenceRule, String recurrenceId,
                              Integer reminderMinutes, List<CalendarAttachmentData> attachments, String periodLabel,
                              String rawCalendar, boolean allDay) {
        this.method = method == null ? "" : method;
        // Unlike the other text fields, uid is stored as given and may be null.
        this.uid = uid;
        this.sequence = sequence;
        this.summary = summary == null ? "" : summary;
        this.description = description == null ? "" : description;
        this.location = location == null ? "" : location;
        this.organizer = organizer == null ? "" : organizer;
        this.attendees = attendees == null ? List.of() : List.copyOf(attendees);
        this.startEpochMillis = startEpochMillis;
        this.endEpochMillis = endEpochMillis;
        this.timeZoneId = timeZoneId == null ? "" : timeZoneId;
        this.recurrenceRule = recurrenceRule == null ? "" : recurrenceRule;
        this.recurrenceId = recurrenceId == null ? "" : recurrenceId;
        this.reminderMinutes = reminderMinutes;
        this.attachments = attachments == null ? List.of() : List.copyOf(attachments);
        this.periodLabel = periodLabel == null ? "" : periodLabel;
        this.rawCalendar = rawCalendar == null ? "" : rawCalendar;
        this.allDay = allDay;
    }

    public String getMethod() {
        return method;
    }

    public String getUid() {
        return uid;
    }

    public int getSequence() {
        return sequence;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public List<String> getAttendees() {
        return attendees;
    }

    public long getStartEpochMillis() {
        return startEpochMillis;
    }

    public long getEndEpochMillis() {
        return endEpochMillis;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public Integer getReminderMinutes() {
        return reminderMinutes;
    }

    public List<CalendarAttachmentData> getAttachments() {
        return attachments;
    }

    public String getPeriodLabel() {
        return periodLabel;
    }

    public String getRawCalendar() {
        return rawCalendar;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Only a REQUEST asks the recipient for an answer; a REPLY, CANCEL or plain published event
     * does not.
     */
    public boolean isActionableRequest() {
        // The comparison is case-sensitive and method is never null, so a missing method gives
        // false. Only the uppercase form counts: "request" also gives false.
        return method.equals("REQUEST");
    }

    public CalendarShowAs getShowAs() {
        // Parsed again from rawCalendar on every call; the result is not cached.
        return CalendarShowAs.fromCalendar(rawCalendar);
    }
}
