/*
 * Renames a team calendar the user owns through the controller and swaps the returned feed into
 * the shared list. Cancellation is passed on, other failures become a UI error, and the renaming
 * marker is cleared whatever the outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed

import de.teltedex.caldavmail.domain.renameOwnedTeamCalendar
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.renameTeamCalendar(
    controller: MorgaCloudController,
    calendar: TeamCalendarFeed,
    name: String,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    error: MutableState<String?>,
    renamingCalendarId: MutableState<String?>,
) {
    try {
        val updated = controller.renameOwnedTeamCalendar(calendar, name)
        // Skips the list update if the scope was cancelled while the rename ran.
        ensureActive()
        // A null list becomes empty, so the updated feed is not inserted.
        calendars.value = calendars.value
            .orEmpty()
            .map { item -> if (item.id == calendar.id) updated else item }
    } catch (exception: CancellationException) {
        // Rethrown so cancellation propagates rather than appearing as an error.
        throw exception
    } catch (exception: Exception) {
        ensureActive()
        error.value = exception.safeUiError()
    } finally {
        // Runs on success, failure and cancellation alike.
        renamingCalendarId.value = null
    }
}
