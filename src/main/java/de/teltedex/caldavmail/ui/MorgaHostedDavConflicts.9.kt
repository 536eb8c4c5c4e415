/*
 * Renders parts of a hosted DAV conflict screen: a button that clears the selected contact,
 * calendar and team conflicts, and helpers that turn a calendar conflict's raw calendar text into
 * a title or a list of event versions. Both calendar helpers parse with readCalendarFileInContext
 * under the conflict's interpretation time zone, and a parse failure becomes missing data instead
 * of an exception.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.readCalendarFileInContext

// Clears all three selected conflicts at once.
@Composable
private fun hostedDavConflictResetButton(
    busy: Boolean,
    contactConflict: MutableState<MorgaDavContactConflict?>,
    calendarConflict: MutableState<MorgaDavCalendarConflict?>,
    teamConflict: MutableState<MorgaDavTeamConflict?>
) {
    // The lambda is built once and reused across recompositions, so clicks write to the state
    // objects passed in on first composition.
    val reset = remember {
        {
            contactConflict.value = null
            calendarConflict.value = null
            teamConflict.value = null
        }
    }
    TextButton(onClick = reset, enabled = !busy) {
        Text(tr("hosted_dav.reset_conflicts"))
    }
}

/**
 * Local text wins over remote, so a conflict with only a remote copy takes its title from the
 * remote text.
 */
fun hostedDavCalendarTitle(value: MorgaDavCalendarConflict): String = hostedDavCalendarTitle(
    raw = value.local ?: value.remote,
    interpretationTimeZone = value.interpretationTimeZone,
    uri = value.uri,
)

// Falls back to the URI when the document can't be parsed or has no title.
internal fun hostedDavCalendarTitle(raw: String?, interpretationTimeZone: String?, uri: String): String = runCatching {
    // Only the first parsed event's title counts, and a null raw or time zone is parsed as empty
    // text.
    readCalendarFileInContext(raw.orEmpty(), interpretationTimeZone.orEmpty()).firstOrNull()?.title.orEmpty()
}.getOrDefault("").ifBlank { uri }

@Composable
internal fun HostedDavCalendarVersion(raw: String?, interpretationTimeZone: String?) {
    // A side with no text at all shows the empty version slot, flagged true.
    if (raw == null) {
        CalendarSyncVersion(null, true)
        return
    }
    // Parsing reruns only when the raw text or time zone changes.
    val events = remember(raw, interpretationTimeZone) {
        runCatching { readCalendarFileInContext(raw, interpretationTimeZone.orEmpty()) }.getOrNull()
    }
    // A failed parse shows the unavailable message, while an empty event list renders nothing.
    if (events == null) {
        Text(tr("hosted_dav.version_unavailable"))
    } else {
        events.forEach { CalendarSyncVersion(it, false) }
    }
}
