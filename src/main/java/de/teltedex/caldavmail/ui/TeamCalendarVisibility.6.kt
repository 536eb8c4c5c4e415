/*
 * Loads calendars that other devices have published, keeps that result current in Compose state,
 * and derives events from it. rememberDeviceCalendarPublications fills a TeamCalendarReadState
 * through the controller. refreshOpenedEvent and applyingGridCommit then read or update that
 * state. visibleTeamCalendarEvents turns the feeds in it into events for a time window.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.TeamCalendarPayload
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.eventsInRange
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.openedRecordEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Reading this without a provider throws, so a workspace must be provided higher in the
 * composition.
 */
internal val LocalTeamCalendarWorkspace = staticCompositionLocalOf<TeamCalendarWorkspace> {
    error("Missing team calendar workspace")
}

@Composable
internal fun rememberDeviceCalendarPublications(
    controller: MorgaCloudController,
    expanded: Boolean,
    publicationRevision: Int,
    periodically: Boolean
): TeamCalendarReadState {
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // A new controller or session revision resets the state to an empty, unloaded read state.
    var state by remember(controller, sessionRevision) { mutableStateOf(TeamCalendarReadState()) }
    LaunchedEffect(controller, expanded, sessionRevision, publicationRevision, periodically) {
        if (!expanded) return@LaunchedEffect
        // Without a saved session nothing is read, and the state stays unloaded.
        controller.loadSavedSession() ?: return@LaunchedEffect
        while (true) {
            state = try {
                val calendars = controller.readOtherDeviceCalendarPublications()
                // Checks again after the suspending read, so a cancelled effect never writes its
                // result.
                ensureActive()
                TeamCalendarReadState(calendars = calendars, loaded = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureActive()
                // A failed read keeps the earlier calendars and loaded flag and only sets the
                // error.
                state.copy(error = error.safeUiError())
            }
            if (!periodically) break
            // Polls every 30,000 ms, but only while the effect's keys stay the same.
            delay(30_000)
        }
    }
    return state
}

internal fun TeamCalendarReadState.refreshOpenedEvent(
    previous: CalendarEvent,
    i18n: MorgaI18n
): CalendarEvent? {
    // A failed first load drops the opened event, while a load still pending keeps it unchanged.
    if (error != null && !loaded) {
        return null
    }
    if (!loaded) {
        return previous
    }
    // Unverified calendars count as missing, and a missing calendar or record also gives null.
    val calendar = calendars.firstOrNull { it.sourceId == previous.calendarId && !it.unverified } ?: return null
    val recordId = previous.resourceId.ifBlank { previous.calendarBaseUid() }
    val record = calendar.records.firstOrNull { it.id == recordId } ?: return null
    val name = teamCalendarName(calendar, i18n)
    // Any failure while building the event yields null instead of throwing.
    return runCatching {
        calendar.openedRecordEvent(
            record = record,
            occurrenceId = previous.recurrenceId,
            calendarName = name,
            busyLabel = i18n.text("team_calendar.busy_block")
        )
    }.getOrNull()
}

internal fun TeamCalendarReadState.applyingGridCommit(commit: TeamCalendarGridCommit) = copy(
    calendars = calendars.map { current ->
        if (current.id != commit.calendarId || !current.canWrite) {
            current
        } else {
            val replacement = commit.feed
            if (replacement == null) {
                val index = current.records.indexOfFirst {
                    // A record whose revision is already newer is left alone: with revision 5 and
                    // previousRevision 4, the commit is ignored.
                    it.id == commit.recordId && it.revision <= commit.previousRevision
                }
                if (index < 0) {
                    current
                } else {
                    val updated = current.records.toMutableList()
                    // A null record in the commit deletes the entry at that index.
                    commit.record?.let { updated[index] = it } ?: updated.removeAt(index)
                    current.copy(records = updated)
                }
            } else {
                // Throws IllegalArgumentException if the replacement feed does not fit this
                // calendar.
                require(
                    replacement.id == current.id &&
                        replacement.canWrite &&
                        replacement.includesEvents &&
                        replacement.originalSource != null
                )
                // Only a strictly newer revision replaces the feed, and it keeps the current owner
                // name.
                if (replacement.revision > current.revision) {
                    replacement.copy(ownerName = current.ownerName)
                } else {
                    current
                }
            }
        }
    }
)

/**
 * Keeps the calendars that isVisible accepts for the selected ids, then joins each one's events
 * between the window's bounds in epoch milliseconds. Each event is labelled with the name that
 * calendarName returns for its calendar.
 */
internal fun visibleTeamCalendarEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    busyLabel: String,
    includeTimeBuffers: Boolean = false,
    calendarName: (TeamCalendarFeed) -> String
): List<CalendarEvent> = calendars
    .filter { it.isVisible(selectedIds) }
    .flatMap {
        it.eventsInRange(
            from = window.fromEpochMillis,
            to = window.toEpochMillis,
            calendarName = calendarName(it),
            busyLabel = busyLabel,
            includeTimeBuffers = includeTimeBuffers
        )
    }
