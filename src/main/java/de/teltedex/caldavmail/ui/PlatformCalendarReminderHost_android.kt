/*
 * Provides the Android calendar reminder host as a composable that ignores all its arguments and
 * emits no UI.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.TeamCalendarFeed

@Composable
internal fun PlatformCalendarReminderHost(
    accountCalendarIds: Set<String>,
    teamCalendars: List<TeamCalendarFeed>,
    selectedCalendarIds: Set<String>,
) = Unit
