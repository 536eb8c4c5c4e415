/*
 * Computes the visible team events using the localized busy label and a name lookup per calendar.
 * Any exception thrown during the call is returned as a failed Result instead of propagating.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal fun visibleTeamEventsResult(
    state: TeamCalendarReadState,
    teamIds: Set<String>,
    window: CalendarWindow,
    i18n: MorgaI18n,
    teamNames: Map<String, String>,
): Result<List<CalendarEvent>> = runCatching {
    visibleTeamCalendarEvents(
        calendars = state.calendars,
        selectedIds = teamIds,
        window = window,
        busyLabel = i18n.text("team_calendar.busy_block"),
    ) { calendar ->
        teamNames.getValue(calendar.sourceId)
    }
}
