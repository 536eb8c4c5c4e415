/*
 * Builds a preview of an invitation's time range as a bordered strip of calendar events that
 * overlap it, plus handlers that put one edited date or time into a proposal input and pass the
 * result to a callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.invitationPreviewRange
import de.teltedex.caldavmail.domain.MailPreferences

// Edit handlers for the proposal fields: dates are cut to "yyyy-MM-dd", times to "HH:mm".
private fun invitationProposalFieldsStartDate(
    onEdit: (InvitationProposalInput) -> Unit,
    input: InvitationProposalInput,
    text: String,
) { onEdit(input.edit(start = input.start.copy(date = text.take(10)))) }
private fun invitationProposalFieldsEndDate(
    onEdit: (InvitationProposalInput) -> Unit,
    input: InvitationProposalInput,
    text: String,
) { onEdit(input.edit(end = input.end.copy(date = text.take(10)))) }
/**
 * take(5) keeps at most five characters, so "09:30:00" becomes "09:30", while shorter text passes
 * through unchanged.
 */
private fun invitationProposalFieldsStartTime(
    onEdit: (InvitationProposalInput) -> Unit,
    input: InvitationProposalInput,
    text: String,
) { onEdit(input.edit(start = input.start.copy(time = text.take(5)))) }
private fun invitationProposalFieldsEndTime(
    onEdit: (InvitationProposalInput) -> Unit,
    input: InvitationProposalInput,
    text: String,
) { onEdit(input.edit(end = input.end.copy(time = text.take(5)))) }

@Composable
fun InvitationTimeExcerpt(
    invitation: CalendarEvent,
    events: List<CalendarEvent>,
    preferences: MailPreferences,
) {
    val (from, to) = invitationPreviewRange(invitation, preferences)
    val colors = preferences.calendarColors
    // Keeps the span at least 1 ms, so an empty or reversed range (for example from equal to to)
    // still yields a positive duration.
    val duration = (to - from).coerceAtLeast(1L)
    // Events overlapping the preview range, each occurrence only once.
    val relevant = events
        .filter { it.startEpochMillis < to && it.endEpochMillis > from }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // The layouts are recomputed only when the filtered list changes, not on every recomposition.
    val layouts = remember(relevant) { calendarTimedEventLayouts(relevant) }
    // 42 dp per hour, kept between 150 dp and 420 dp.
    val height = (duration / 3_600_000f * 42f).dp.coerceIn(150.dp, 420.dp)
    // The strip height comes from the duration: two hours gives 84 dp, raised to 150 dp, and
    // twelve hours gives 504 dp, capped at 420 dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clipToBounds()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The content receives the clamped duration, the layouts, the range bounds and the
        // calendar colors.
        InvitationTimeExcerptContent(duration, layouts, from, to, colors)
    }
}
