/*
 * Renders small body-text notices where invitation details disagree with a calendar event or with
 * a candidate assignment target. Both composables check the same three fields in the same order:
 * UID, organizer and sequence. Each mismatch emits one Text, and the organizer and revision
 * notices pass the invitation value as "mail" and the other value as "calendar" to tr. Nothing is
 * drawn when the invitation is null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationOccurrenceAssignment
import de.teltedex.caldavmail.domain.calendarBaseUid

@Composable
fun CancellationAssignmentWarnings(
    invitation: CalendarInvitationDetails?,
    event: CalendarEvent,
) {
    // A null invitation leaves the composable empty, and summary is non-null from here on.
    val summary = invitation ?: return
    if (calendarBaseUid(event) != summary.uid) {
        Text(
            text = tr("calendar.cancellation_assignment_uid_notice"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Case is ignored, so organizers that differ only in letter case produce no notice.
    if (!event.organizer.equals(summary.organizer, ignoreCase = true)) {
        Text(
            text = tr(
                "calendar.cancellation_assignment_organizer_notice",
                "mail" to summary.organizer,
                "calendar" to event.organizer,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The revision notice needs both a UID mismatch and differing sequences, so equal UIDs with
    // sequences 2 and 3 show nothing.
    if (calendarBaseUid(event) != summary.uid && event.sequence != summary.sequence) {
        Text(
            text = tr(
                "calendar.cancellation_assignment_revision_notice",
                "mail" to summary.sequence,
                "calendar" to event.sequence,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun InvitationAssignmentWarnings(
    invitation: CalendarInvitationDetails?,
    candidate: InvitationOccurrenceAssignment,
) {
    val summary = invitation ?: return
    // A blank target organizer suppresses all three notices, not just the organizer notice.
    if (candidate.targetOrganizer.isBlank()) return
    if (candidate.targetUid != summary.uid) {
        Text(
            text = tr("invitation.assignment_uid_notice"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (!candidate.targetOrganizer.equals(summary.organizer, ignoreCase = true)) {
        Text(
            text = tr(
                "invitation.assignment_organizer_notice",
                "mail" to summary.organizer,
                "calendar" to candidate.targetOrganizer,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (candidate.targetUid != summary.uid && candidate.targetSequence != summary.sequence) {
        Text(
            text = tr(
                "invitation.assignment_revision_notice",
                "mail" to summary.sequence,
                "calendar" to candidate.targetSequence,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
