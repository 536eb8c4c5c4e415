/*
 * Carries the sender, raw text and parsed scheduling fields of one calendar message, with answers
 * keyed by string; the time zone defaults to "UTC".
 */
package de.teltedex.caldavmail.domain

data class CalendarMailSignal(
    val sender: String,
    val raw: String,
    val method: String,
    val uid: String,
    val sequence: Int,
    val stamp: String,
    val organizer: String,
    val recurrenceId: String,
    val attendees: List<String>,
    val statuses: Map<String, InvitationAnswer>,
    val comment: String,
    val timeZoneId: String = "UTC",
)
