/*
 * Loads the calendar store snapshot for Compose screens and shows a fallback while it is
 * unavailable. readCalendarStorageForUi performs one read and keeps the prior snapshot next to any
 * failure. rememberCalendarStorageRead reruns that read whenever the store, its revision or a
 * retry counter changes. CalendarStorageUnavailable renders either loading text or the failure
 * with a retry button.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.UnsupportedCalendarStorageVersion

import java.util.concurrent.CancellationException

/**
 * Outcome of one read: a snapshot, a failure, or both when a later read fails after an earlier
 * success. The default retry does nothing until rememberCalendarStorageRead replaces it.
 */
data class CalendarStorageRead(
    val snapshot: CalendarEventStoreSnapshot? = null,
    val failure: Exception? = null,
    val retry: () -> Unit = {},
)

/**
 * Read storage strictly. A failed read keeps the previous snapshot visible together with the
 * failure. Cancellation is rethrown to keep structured-concurrency semantics.
 */
internal suspend fun readCalendarStorageForUi(
    store: CalendarEventStore,
    previous: CalendarEventStoreSnapshot? = null,
): CalendarStorageRead = try {
    CalendarStorageRead(snapshot = store.snapshot())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    CalendarStorageRead(snapshot = previous, failure = error)
}

@Composable
internal fun rememberCalendarStorageRead(store: CalendarEventStore): CalendarStorageRead {
    val revision by store.changes.collectAsState()
    // Retry counter; remember(store) resets it to 0 whenever a different store is passed.
    var request by remember(store) { mutableIntStateOf(0) }
    // Any change to store, revision or request restarts this producer and cancels a read still in
    // flight.
    // The produced state is keyed on store, so a new store starts from the initial read.
    val read by key(store) {
        produceState(initialValue = CalendarStorageRead(), store, revision, request) {
            // Passing the current snapshot lets a failed reread keep the last good data. On the
            // first read, value is the empty initial state, so previous is null.
            value = readCalendarStorageForUi(store, previous = value.snapshot)
        }
    }
    // Incrementing request changes a producer key, so retry forces a fresh read even when revision
    // is unchanged, for example when request goes from 0 to 1.
    return read.copy(retry = { request += 1 })
}

/**
 * Only UnsupportedCalendarStorageVersion gets its own message; every other exception maps to the
 * generic read-failed key.
 */
internal fun calendarStorageFailureText(failure: Exception, i18n: MorgaI18n): String =
    i18n.text(
        if (failure is UnsupportedCalendarStorageVersion) {
            "calendar.storage_unsupported"
        } else {
            "calendar.storage_read_failed"
        },
    )

@Composable
internal fun CalendarStorageUnavailable(
    read: CalendarStorageRead,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    Column(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val failure = read.failure
        // A null failure is shown as loading, which covers the initial state before the first read
        // finishes.
        if (failure == null) {
            Text(tr("common.loading"))
        } else {
            Text(
                calendarStorageFailureText(failure, i18n),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            OutlinedButton(onClick = read.retry) { Text(tr("common.retry")) }
        }
    }
}
