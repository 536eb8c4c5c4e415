/*
 * Shows a panel that imports a calendar file into a chosen calendar or exports a chosen calendar
 * to a file, with the choice drawn from the local event store and the account CalDAV calendars.
 * One effect builds the source list from a store snapshot plus the CalDAV calendars whose account
 * is known, then filters it and drops a selection that no longer exists. Buttons hand the
 * MutableState holders themselves to helpers such as importSelected and runExchange, which write
 * busy, status, error, sync-pending and replacement state back. A pending replacement opens a
 * confirmation dialog, and a second effect can start one import without user action.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Equals 33,554,432, that is 32 MiB.
 */
private const val IcsFileLimit = 32 * 1024 * 1024

/**
 * A null eventStore or calendarReader falls back to the default store or reader; onLocalImported
 * is the only parameter without a default.
 */
@Composable
fun CalendarExchangeSettings(
    syncLocalCalendars: Boolean,
    accounts: List<AccountDraft>,
    calendars: List<AccountCalendarOption>,
    externalFile: ExternalExchangeFile? = null,
    onExternalClose: () -> Unit = {},
    exportOnly: Boolean = false,
    initialCalendarId: String? = null,
    allowCalendarSelection: Boolean = true,
    allowedSourceIds: Set<String>? = null,
    allowCalDavImport: Boolean = false,
    expectedImportUid: String = "",
    importButtonLabel: String? = null,
    importAutomatically: Boolean = false,
    onImportCompleted: (CalendarImportResult) -> Unit = {},
    eventStore: CalendarEventStore? = null,
    calendarReader: AccountCalendarEventReader? = null,
    onLocalImported: (calendarId: String) -> Unit
) {
    val files = rememberExchangeFiles()
    // Keyed on eventStore, so the store is rebuilt only when that argument changes.
    val store = remember(eventStore) { eventStore ?: defaultCalendarEventStore() }
    val reader = remember(calendarReader) { calendarReader ?: defaultCalendarEventReader() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val accountPlan = LocalMorgaAccountPlan.current
    // Used as an effect key below, so every change the store publishes reloads the source list.
    val revision by store.changes.collectAsState()
    // Maps each calendar option id to its account and calendar, using the first account whose
    // accountKey equals the option's accountEmail; options with no such account are dropped, and
    // with duplicate ids toMap keeps the last.
    val calDavCalendars = remember(accounts, calendars) {
        calendars.mapNotNull { option ->
            accounts.firstOrNull { accountKey(it) == option.accountEmail }?.let { account ->
                option.id to (account to option.calendar)
            }
        }.toMap()
    }
    // The raw holders are kept next to the delegated variables because the helper functions take
    // the holders and write through them.
    val sourcesState = remember { mutableStateOf<List<CalendarFileSource>>(emptyList()) }
    var sources by sourcesState
    // Reset to initialCalendarId whenever a different external file or initial calendar is passed
    // in.
    val selectedIdState = remember(externalFile, initialCalendarId) { mutableStateOf(initialCalendarId) }
    var selectedId by selectedIdState
    val choosingState = remember { mutableStateOf(false) }
    var choosing by choosingState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Status, error and the other externalFile-keyed states start empty again for each new
    // external file.
    val statusState = remember(externalFile) { mutableStateOf<String?>(null) }
    val status by statusState
    val errorState = remember(externalFile) { mutableStateOf<String?>(null) }
    val error by errorState
    var sourceError by remember(externalFile) { mutableStateOf<String?>(null) }
    var loadingSources by remember(externalFile) { mutableStateOf(true) }
    // Counter whose only job is to be an effect key; the retry button increments it to rerun the
    // load.
    var reloadSources by remember(externalFile) { mutableIntStateOf(0) }
    val syncPendingState = remember(externalFile) { mutableStateOf(false) }
    val syncPending by syncPendingState
    val replacementState = remember(externalFile) { mutableStateOf<CalendarFileReplacement?>(null) }
    val replacement by replacementState
    // Reruns on store revisions, a changed CalDAV map, a new file, a retry or changed filters; a
    // rerun cancels the load still in progress.
    LaunchedEffect(revision, calDavCalendars, externalFile, reloadSources, allowedSourceIds, allowCalDavImport) {
        loadingSources = true
        try {
            val local = calendarFileSources(store.snapshot())
            val remote = calDavCalendars.map { (id, pair) ->
                CalendarFileSource(
                    id = id,
                    name = pair.second.displayName,
                    canImport = allowCalDavImport && pair.second.isWritable
                )
            }
            // A local source sharing an id with a CalDAV calendar is replaced by the CalDAV entry,
            // whose canImport needs allowCalDavImport and a writable calendar; export mode keeps
            // every source, import mode only importable ones, and a null allowedSourceIds keeps
            // every id.
            sources = (local.filterNot { calDavCalendars.containsKey(it.id) } + remote)
                .filter { exportOnly || it.canImport }
                .filter { allowedSourceIds == null || it.id in allowedSourceIds }
            // A selection missing from the new list is cleared so selected becomes null.
            if (sources.none { it.id == selectedId }) selectedId = null
            sourceError = null
        } catch (error: CancellationException) {
            // Cancellation from a restarted effect is rethrown rather than shown as a load error.
            throw error
        } catch (error: Exception) {
            // Other failures leave the previous sources in place and show a retry button below.
            sourceError = safeUiError(error)
        } finally {
            // Runs on success and failure alike, so the progress bar and disabled buttons never
            // stay stuck.
            loadingSources = false
        }
    }
    val selected = sources.firstOrNull { it.id == selectedId }
    // Every action below needs this: nothing running, sources loaded and no load error.
    val ready = !busy && !loadingSources && sourceError == null
    // Keyed like selectedId, so automatic import is tried at most once per file and initial
    // calendar.
    var automaticAttempted by remember(externalFile, initialCalendarId) { mutableStateOf(false) }
    // Rechecked whenever the selection, loading state or load error changes, since readiness
    // usually arrives after the first composition.
    LaunchedEffect(importAutomatically, selected?.id, loadingSources, sourceError) {
        if (importAutomatically && externalFile != null && !allowCalendarSelection && !automaticAttempted &&
            ready && selected?.canImport == true
        ) {
            // Set before importing, so a later rerun of this effect cannot start a second import.
            automaticAttempted = true
            importSelected(
                selected, ready, replacementState, externalFile, files, calDavCalendars, i18n, reader,
                expectedImportUid, store, syncLocalCalendars, accountPlan, onLocalImported, onImportCompleted,
                allowCalDavImport, statusState, syncPendingState, scope, busyState, errorState
            )
        }
    }

    // A pending replacement is only shown for the calendar that is currently selected.
    val reviewed = replacement?.takeIf { it.target.id == selectedId }
    // While an exchange is running the dialog is hidden but the replacement stays pending.
    if (reviewed != null && !busy) {
        // Confirming goes through calendarExchangeSettingsImportButton with the same state
        // holders; dismissing goes through dismissReplacement, which also receives
        // importAutomatically and onExternalClose.
        AlertDialog(
            onDismissRequest = {
                dismissReplacement(importAutomatically, onExternalClose, replacementState)
            },
            confirmButton = {
                calendarExchangeSettingsImportButton(
                    selected, replacementState, ready, i18n, store, allowCalDavImport, calDavCalendars, reader,
                    expectedImportUid, syncLocalCalendars, accountPlan, onLocalImported, onImportCompleted,
                    busyState, syncPendingState, errorState, statusState, scope
                )
            },
            dismissButton = {
                calendarExchangeSettingsCloseButton(replacementState, importAutomatically, onExternalClose)
            },
            title = { Text(tr("calendar.exchange_replace_title")) },
            text = { ReplacementConfirmationText(reviewed) }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading and help text appear only in the standalone panel, not for an external file.
        if (externalFile == null) {
            Text(
                tr(if (exportOnly) "exchange.export" else "exchange.import"),
                fontWeight = FontWeight.Bold
            )
            Text(
                tr(
                    if (exportOnly) "calendar.exchange_export_help" else
                        "calendar.exchange_import_help"
                ),
                color = MorgaAppearance.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (allowCalendarSelection) {
            Box(modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = { choosing = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ready && sources.isNotEmpty()
                ) { Text(tr("calendar.exchange_choose_calendar")) }
                SettingsDropdownMenu(
                    choosing,
                    { choosing = false },
                    Modifier.heightIn(max = 360.dp),
                    tr("calendar.exchange_choose_calendar")
                ) {
                    // The items get the holders so that picking one writes selectedId and closes
                    // the menu.
                    calendarExchangeSettingsSourceMenuItems(sourcesState, selectedIdState, choosingState, ready)
                }
            }
        }
        // With the calendar fixed by the caller, an empty selection after loading means the
        // required calendar is missing or filtered out.
        if (!allowCalendarSelection && !loadingSources && selected == null) {
            Text(
                tr("invitation.calendar_required"),
                color = MaterialTheme.colorScheme.error
            )
        }
        // Sources whose id starts with the selection-id prefix for the @device.local account get a
        // note about the device cache.
        if (selected?.id?.startsWith(calendarSelectionId("@device.local", "")) == true) {
            Text(
                tr("calendar.exchange_device_cache"),
                color = MorgaAppearance.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        selected?.let {
            Text(it.name, style = MaterialTheme.typography.bodySmall)
        }
        if (!exportOnly) {
            // In automatic mode the button is hidden until an error or status appears, which gives
            // a way to retry.
            if (!importAutomatically || error != null || status != null) {
                // Enabled only for an importable source when ready; for an external file it stays
                // disabled once a status is shown.
                OutlinedButton(
                    onClick = {
                        importSelected(
                            selected, ready, replacementState, externalFile, files, calDavCalendars, i18n, reader,
                            expectedImportUid, store, syncLocalCalendars, accountPlan, onLocalImported,
                            onImportCompleted, allowCalDavImport, statusState, syncPendingState, scope, busyState,
                            errorState
                        )
                    },
                    enabled = ready && selected?.canImport == true && (externalFile == null || status == null)
                ) {
                    // An explicit importButtonLabel overrides both translated labels.
                    Text(
                        importButtonLabel
                            ?: tr(if (externalFile == null) "exchange.import" else "calendar.exchange_import")
                    )
                }
            }
        } else {
            // runExchange supplies the busy, status, sync-pending and error handling around the
            // export block.
            OutlinedButton(
                onClick = {
                    if (selected != null) {
                        runExchange(
                            scope, busyState, statusState, syncPendingState, errorState, i18n
                        ) {
                            // The export result text becomes the status. Sources without a CalDAV
                            // calendar export from the local store.
                            exportSelectedCalendar(calDavCalendars, selected, reader, i18n, files, store, statusState)
                        }
                    }
                },
                enabled = ready && selected != null
            ) { Text(tr("exchange.export")) }
        }
        // Progress shows while either an exchange or the source load is running.
        if (busy || loadingSources) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        sourceError?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            // Incrementing the counter reruns the source-loading effect.
            TextButton(
                onClick = { reloadSources++ },
                enabled = !busy && !loadingSources
            ) { Text(tr("common.retry")) }
        }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The sync-pending flag is set by the helpers; the button retries the sync through
        // calendarExchangeSettingsSyncClick against the same store.
        if (syncPending && !busy) {
            Text(tr("calendar.exchange_sync_pending"), style = MaterialTheme.typography.bodySmall)
            TextButton(
                onClick = {
                    calendarExchangeSettingsSyncClick(scope, busyState, statusState, syncPendingState, errorState, i18n, store)
                }
            ) { Text(tr("calendar.exchange_sync_pending")) }
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (externalFile != null) {
            // Closing is blocked while an exchange runs; the label reads cancel until a status
            // exists and close after.
            TextButton(
                onClick = onExternalClose,
                modifier = Modifier.align(Alignment.End),
                enabled = !busy
            ) {
                // For example, after a successful import sets status, the same button reads close
                // instead of cancel.
                Text(tr(if (status == null) "common.cancel" else "common.close"))
            }
        }
    }
}
