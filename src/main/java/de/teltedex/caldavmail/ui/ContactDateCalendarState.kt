/*
 * Keeps the calendar's contact dates in Compose state, reloading them every five seconds from the
 * signed-in user's contact repositories. Each load is keyed on the user id and the address book
 * revision, so a poll with an unchanged pair does nothing. A change of user clears the old dates
 * before loading. Read failures set failed instead of throwing, and cancellation still propagates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class ContactDateCalendarState {
    var selectedBooks by mutableStateOf<Set<String>>(emptySet())
    var dates by mutableStateOf<List<CalendarContactDate>>(emptyList())
        private set
    /**
     * User id and revision of the last successful load, or null when nothing is loaded yet.
     */
    private var loadedRevision: Pair<String?, Long>? = null
    var failed by mutableStateOf(false)
        private set
    var loaded by mutableStateOf(false)
        private set

    fun reset() {
        loadedRevision = null
        dates = emptyList()
        loaded = false
        failed = false
    }

    suspend fun observe() {
        while (true) {
            refresh(
                revision = addressBookRevision.value,
                readUser = { defaultMorgaCloudSessionStore().load()?.userId },
                readDates = { user, books ->
                    contactDateRepositories(user).flatMap { repo ->
                        repo.contactsForSuggestions(books)
                    }.flatMap { calendarDates(it) }.distinctBy { Triple(it.uid, it.kind, it.date) }
                },
            )
            // Polling pause, so a new revision or user shows up within about five seconds.
            delay(5_000)
        }
    }

    suspend fun refresh(
        revision: Long,
        readUser: suspend () -> String?,
        readDates: suspend (String?, Set<String>) -> List<CalendarContactDate>,
    ) {
        val user = try {
            readUser()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that stopping the coroutine does not count as a load
            // failure.
            throw error
        } catch (_: Exception) {
            reset()
            failed = true
            return
        }
        val current = user to revision
        // For example, user "a" at revision 3 twice in a row skips the second read; a change to
        // selectedBooks alone does not trigger a reload.
        if (loadedRevision == current) return
        // On the same user with a newer revision, the old dates stay visible if this read fails.
        if (loadedRevision?.first != user) reset()
        try {
            dates = readDates(user, selectedBooks)
            loadedRevision = current
            loaded = true
            failed = false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        }
    }

    /**
     * Gives null when no books are selected or nothing has ever loaded and the last attempt
     * failed, and gives the event unchanged while the first load is pending.
     */
    fun refreshOpenedEvent(previous: CalendarEvent, i18n: MorgaI18n): CalendarEvent? =
        if (selectedBooks.isEmpty() || failed && !loaded) null
        else if (loaded) refreshOpenedContactDate(previous, dates, i18n)
        else previous
}
