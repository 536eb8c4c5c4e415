package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.TeamCalendarRole

/** A member's role as the user reads it; the wire string names the text, so each role keeps one. */
@Composable
internal fun teamCalendarRoleLabel(role: TeamCalendarRole): String = tr("team_calendar.role_${role.wire}")
