/*
 * Applies the chosen resolution to the first pending conflict, checked in the order contact,
 * calendar, team, so at most one callback runs per call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

internal suspend fun hostedDavResolveConflict(
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    choice: MorgaDavConflictResolution,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    teamDelegate: MutableState<MorgaDavTeamConflict?>,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)?,
) {
    contactDelegate.value?.let {
        onContact(it, choice)
        return
    }
    calendarDelegate.value?.let {
        onCalendar(it, choice)
        return
    }
    // onTeam may be null, but requireNotNull throws IllegalArgumentException if a team conflict is
    // pending without it; when no conflict is pending, nothing runs.
    teamDelegate.value?.let {
        requireNotNull(onTeam)(it, choice)
    }
}
