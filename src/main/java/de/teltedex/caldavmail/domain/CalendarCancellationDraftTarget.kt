/*
 * Records an event's identity, revision, sequence and time span when a cancellation draft targets
 * it. Later, matchesCurrent compares that record field by field against the live event.
 */
package de.teltedex.caldavmail.domain

data class CalendarCancellationDraftTarget(
  val calendarId: String,
  val uid: String,
  val recurrenceId: String,
  val resourceId: String,
  val revision: String,
  val sequence: Int,
  val startMillis: Long,
  val endMillis: Long,
) {
  constructor(event: CalendarEvent) :
    this(
      event.calendarId,
      event.uid,
      event.recurrenceId.orEmpty(),
      event.resourceId,
      event.etag,
      event.sequence,
      event.startEpochMillis,
      event.endEpochMillis,
    )

  /**
   * Any edited field, a new etag or an existing cancellation makes the draft stale.
   */
  fun matchesCurrent(event: CalendarEvent): Boolean =
    event.cancellation == null && this == CalendarCancellationDraftTarget(event)
}
