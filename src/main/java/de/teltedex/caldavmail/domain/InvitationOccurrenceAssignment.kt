/*
 * Describes one occurrence that can be offered as a candidate when
 * InvitationOccurrenceAssignmentRequired is raised: its resource URL, target UID, title, start and
 * end in epoch milliseconds, and confirmation text; the organizer, sequence and remembered series
 * link are optional.
 */
package de.teltedex.caldavmail.domain

data class InvitationOccurrenceAssignment(
    val resourceUrl: String,
    val targetUid: String,
    val title: String,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val confirmation: String,
    val targetOrganizer: String = "",
    /** SEQUENCE stored for the target UID (-1 when absent). */
    val targetSequence: Int = -1,
    val rememberedSeries: CalendarSeriesLink? = null,
)
