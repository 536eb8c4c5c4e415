/*
 * Builds the Compose controls for calendar exchange settings: a replace button, a close button,
 * dropdown entries for file sources, and a sync click handler. None of them does the exchange work
 * itself. Each passes its inputs to a separate function or action object. The MutableState holders
 * it receives (importing or busy, syncPending, error, status, selectedId, expanded) are how clicks
 * and results reach the surrounding screen.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarImportResult
import kotlinx.coroutines.CoroutineScope

// Replaces the selected source with the pending replacement file.
@Composable
internal fun calendarExchangeSettingsImportButton(
    selected: CalendarFileSource?,
    replacement: MutableState<CalendarFileReplacement?>,
    canImportSource: Boolean,
    i18n: MorgaI18n,
    calendarStore: CalendarEventStore,
    useCalDav: Boolean,
    persistentCalDavCalendars: Map<String, Pair<AccountDraft, CalendarCollection>>,
    calendarReader: AccountCalendarEventReader,
    expectedImportUid: String,
    syncLocalCalendars: Boolean,
    planFingerprint: String,
    onLocalImported: (String) -> Unit,
    onImportCompleted: (CalendarImportResult) -> Unit,
    importing: MutableState<Boolean>,
    syncPending: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
) {
    // The arguments are passed by position in an order that differs from this function's own
    // parameters, so they must match calendarExchangeSettingsReplaceSelected's parameter list.
    // status and error share a type, as do importing and syncPending, so swapping either pair
    // would still compile. canImportSource both disables the button and goes to the action.
    TextButton(
        onClick = {
            calendarExchangeSettingsReplaceSelected(
                selected,
                replacement,
                canImportSource,
                persistentCalDavCalendars,
                calendarReader,
                expectedImportUid,
                calendarStore,
                syncLocalCalendars,
                planFingerprint,
                i18n,
                onLocalImported,
                onImportCompleted,
                useCalDav,
                status,
                syncPending,
                scope,
                importing,
                error,
            )
        },
        enabled = canImportSource,
    ) {
        Text("Ersetzen")
    }
}

@Composable
internal fun calendarExchangeSettingsCloseButton(
    replacement: MutableState<CalendarFileReplacement?>,
    importAutomatically: Boolean,
    onClose: () -> Unit,
) {
    // The click handler is a DismissReplacementAction built from the current importAutomatically,
    // onClose and replacement holder, so closing can act on the pending replacement.
    TextButton(onClick = DismissReplacementAction(importAutomatically, onClose, replacement)) {
        Text("Schließen")
    }
}

// One menu entry per source; picking one selects it and closes the menu.
@Composable
internal fun ColumnScope.calendarExchangeSettingsSourceMenuItems(
    sources: MutableState<List<CalendarFileSource>>,
    selectedId: MutableState<String?>,
    expanded: MutableState<Boolean>,
    canUseSources: Boolean,
) {
    // Reading sources.value here makes the menu recompose when the list is replaced, and an empty
    // list yields no entries. All entries share canUseSources, so they are enabled or disabled
    // together.
    sources.value.forEach { source ->
        DropdownMenuItem(
            text = { Text(source.name) },
            enabled = canUseSources,
            onClick = {
                selectedId.value = source.id
                expanded.value = false
            },
        )
    }
}

/**
 * The same syncPending holder goes both to runExchange and to SyncImportedEventsAction, so the
 * runner and the action work on one pending flag.
 */
internal fun calendarExchangeSettingsSyncClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    syncPending: MutableState<Boolean>,
    error: MutableState<String?>,
    i18n: MorgaI18n,
    store: CalendarEventStore,
) {
    // Named arguments keep this call independent of the runner's parameter order, unlike the
    // positional call behind the import button. A retry keeps the pending notice until it succeeds.
    runExchange(
        scope = scope,
        busyDelegate = busy,
        statusDelegate = status,
        syncPendingDelegate = syncPending,
        errorDelegate = error,
        i18n = i18n,
        retrySync = true,
        action = SyncImportedEventsAction(store, syncPending),
    )
}
