/*
 * Drives a settings screen where the user imports, exports and replaces calendar files for the
 * listed calendar sources through the system document pickers. A picked file is read into a
 * CalendarExchangeRequest and parked in exchangeState or replaceState, and a LaunchedEffect keyed
 * on that request hands it to CalendarExchangeActions. A replacement is first prepared, then
 * confirmed in a dialog, and only then written by replaceSelected. All work goes through
 * runExchange, which uses the shared busy flag to keep a second operation from starting while one
 * runs. Cloud sync is tracked with cloudSyncPending, which is cleared and followed by a refresh
 * when a mail or settings sync completion arrives.
 */
package de.teltedex.caldavmail.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Carries the text of a picked file and its target calendar from a picker callback to the effect
 * that processes it. allowCalDavImport is true only when the chosen source has no accessUrl.
 */
internal data class CalendarExchangeRequest(
    val text: String,
    val calendarId: String,
    val expected: CalendarImportExpectation,
    val allowCalDavImport: Boolean,
)

/**
 * expectedImportUid is passed to every replacement. importAutomatically both allows refreshes
 * triggered by automaticExchange and makes dismissing the confirmation dialog close the screen.
 */
@Composable
internal fun CalendarExchangeSettings(
    actions: CalendarExchangeActions,
    importAction: (CalendarFileSource, String) -> Unit,
    exportAction: (CalendarFileSource) -> Unit,
    deleteAction: (CalendarFileSource) -> Unit,
    expectedImportUid: String,
    syncLocalCalendars: Boolean,
    allowCalDavImport: Boolean,
    importAutomatically: Boolean,
    onLocalImported: (String) -> Unit,
    onImportCompleted: (CalendarImportResult) -> Unit,
    cloudAlreadyPending: Boolean = false,
    automaticExchange: SharedFlow<Unit>? = null,
    onExternalClose: () -> Unit = {},
) {
    val context = LocalContext.current
    var sources by remember { mutableStateOf<List<CalendarFileSource>>(emptyList()) }
    var account by remember { mutableStateOf<AccountConfig?>(null) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Each target is set just before its picker launches and is read and cleared in that picker's
    // result callback.
    var targetForExport by remember { mutableStateOf<CalendarFileSource?>(null) }
    var targetForImport by remember { mutableStateOf<CalendarFileSource?>(null) }
    var targetForReplacement by remember {
        mutableStateOf<CalendarFileSource?>(null)
    }
    // While this is non-null, the confirmation dialog at the end of the composable is shown.
    var pendingReplacement by remember {
        mutableStateOf<CalendarFileReplacement?>(null)
    }
    // The parameter only seeds this value on first composition, because remember has no key. Later
    // changes to cloudAlreadyPending arrive through the LaunchedEffect below.
    var cloudSyncPending by remember { mutableStateOf(cloudAlreadyPending) }
    var automaticAttempted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These are kept as plain MutableState so the effects that consume a request can reset it to
    // null. Resetting removes their LaunchedEffect from composition.
    val exchangeState = remember { mutableStateOf<CalendarExchangeRequest?>(null) }
    val replaceState = remember { mutableStateOf<CalendarExchangeRequest?>(null) }
    val authService = remember { AppSession.passkeyAuthService(context) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/calendar")
    ) { uri ->
        val selected = targetForExport
        if (uri != null && selected != null) {
            // reportSuccess is false so the generic finished message does not overwrite the
            // exported status set at the end of the action.
            runExchange(
                scope = scope,
                busy = busy,
                updateBusy = { busy = it },
                updateStatus = { status = it },
                updateError = { error = it },
                i18n = i18n,
                reportSuccess = false,
            ) {
                exportAction(selected)
                context.contentResolver.openOutputStream(uri)
                    ?.use { stream ->
                        stream.write(
                            selected.text.requireValidIcs("calendar_exchange_export"),
                        )
                    } ?: error("calendar_exchange_export_failed")
                status = i18n.text("calendar.exchange_exported")
            }
        }
        // The target is cleared even when the picker returns no uri, so a cancelled pick leaves no
        // stale target behind.
        targetForExport = null
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        val selected = targetForImport
        if (uri != null && selected != null) {
            // Setting exchangeState recomposes, and the exchange effect further down then runs
            // this request.
            exchangeState.value = readIcsUri(context, uri, i18n).calendarExchangeRequest(
                calendarId = selected.id,
                allowCalDavImport = selected.accessUrl == null,
            )
        }
        targetForImport = null
    }
    val replaceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        val selected = targetForReplacement
        if (uri != null && selected != null) {
            replaceState.value = readIcsUri(context, uri, i18n)
                .calendarExchangeRequest(
                    calendarId = selected.id,
                    allowCalDavImport = selected.accessUrl == null,
                )
        }
        targetForReplacement = null
    }
    // This is remembered per authService. It schedules a mail artifact sync only when a local
    // fingerprint exists.
    val scheduleAccountRefresh = remember(authService) {
        {
            authService.artifactFingerprint()?.let { fingerprint ->
                ArtifactSync.schedule(
                    context = context,
                    kind = "mail",
                    ownerId = null,
                    localFingerprint = fingerprint,
                )
            }
            // The explicit Unit gives the lambda the type () -> Unit instead of the nullable
            // result of let.
            Unit
        }
    }
    fun refresh() {
        runExchange(
            scope = scope,
            busy = busy,
            updateBusy = { busy = it },
            updateStatus = { status = it },
            updateError = { error = it },
            i18n = i18n,
        ) {
            refreshLocalExchange(
                context = context,
                account = account,
                authService = authService,
                updateAccount = { account = it },
                updateSources = { sources = it },
            )
        }
    }
    // This returns silently when nothing has been reviewed, when sources can't be used, or when
    // the source passed in is missing or has a different id from the reviewed target.
    fun replaceSelected(selected: CalendarFileSource?) {
        val reviewed = pendingReplacement ?: return
        // Only replace when the reviewed file still belongs to the chosen calendar.
        val target = selected?.takeIf { canUseSources && it.id == reviewed.target.id } ?: return
        // The busy check comes before pendingReplacement is cleared, so a confirm pressed during
        // other work leaves the dialog open.
        if (busy) {
            return
        }
        pendingReplacement = null
        runExchange(
            scope = scope,
            busy = busy,
            updateBusy = { busy = it },
            updateStatus = { status = it },
            updateError = { error = it },
            i18n = i18n,
            reportSuccess = false,
        ) {
            // The CalDAV path is taken only when the allowCalDavImport parameter is true and
            // calDavCalendars has an entry for this id. Its first and second values are passed to
            // the reader.
            val calDav = calDavCalendars[target.id].takeIf { allowCalDavImport }
            var cloudEnabled = false
            val result = if (calDav != null) {
                val imported = reader.replaceCalendarFile(
                    calDav.first,
                    calDav.second,
                    reviewed.text,
                    expectedImportUid,
                    reviewed.version,
                )
                store.confirmMailCalendarImport(
                    target.id,
                    target.name,
                    expectedImportUid,
                    imported.events,
                )
                // The CalDAV path counts every returned event as imported, with zero duplicates.
                CalendarImportResult(imported.events.size, 0, 0)
            } else {
                val cloud = calendarImportCloudTarget(
                    syncLocalCalendars,
                    accountPlan,
                    { AppSession.currentUserId() },
                    { store.storedCloudUserId() },
                    i18n.text("calendar.exchange_sign_in"),
                )
                cloudEnabled = cloud.enabled
                store.replaceMailCalendarFile(
                    reviewed.text,
                    expectedImportUid,
                    reviewed.expected,
                    target.id,
                    cloud.enabled,
                    cloud.userId,
                )
            }
            status = i18n.text(
                "calendar.exchange_imported",
                mapOf(
                    "count" to result.imported,
                    "duplicates" to result.duplicates,
                ),
            )
            // Only a cloud-enabled local replacement marks sync as pending, and the CalDAV path
            // resets it to false. That in turn decides whether synchronizeImportedEvents runs.
            cloudSyncPending = cloudEnabled
            onLocalImported(target.id)
            scheduleCalendarEventReminders()
            if (cloudSyncPending) {
                synchronizeImportedEvents()
            }
            onImportCompleted(result)
        }
    }
    // When the screen was opened for an automatic import, declining the replacement also closes it
    // through onExternalClose.
    fun dismissReplacement() {
        pendingReplacement = null
        if (importAutomatically) {
            onExternalClose()
        }
    }
    LaunchedEffect(cloudAlreadyPending) {
        if (cloudAlreadyPending) {
            scheduleAccountRefresh()
            cloudSyncPending = true
        }
    }
    // This loads sources and account once, when the composable first enters composition.
    LaunchedEffect(Unit) {
        refresh()
    }
    LaunchedEffect(automaticExchange) {
        if (automaticExchange == null) {
            return@LaunchedEffect
        }
        // This one-time check runs when the flow is first attached. It only marks sync as pending
        // and does not call refresh.
        if (
            sources.isNotEmpty() &&
            !busy &&
            importAutomatically &&
            !automaticAttempted
        ) {
            automaticAttempted = true
            scheduleAccountRefresh()
            cloudSyncPending = true
        }
        // Every emission requests an account refresh and marks sync as pending. It refreshes
        // immediately only when idle, sources are loaded and automatic import is on.
        automaticExchange.collectLatest {
            scheduleAccountRefresh()
            cloudSyncPending = true
            if (!busy && sources.isNotEmpty() && importAutomatically) {
                automaticAttempted = true
                refresh()
            }
        }
    }
    // Setting cloudSyncPending to false changes this effect's key, so Compose cancels the
    // collection. The restarted effect then skips the loop.
    LaunchedEffect(cloudSyncPending) {
        while (cloudSyncPending) {
            artifactSyncCompletions.collectLatest { kinds ->
                if (ArtifactKind.MAIL in kinds || ArtifactKind.SETTINGS in kinds) {
                    cloudSyncPending = false
                    refresh()
                }
            }
        }
    }
    CalendarExchangeSettingsPanel(
        sources = sources,
        phoneOnly = account == null,
        busy = busy,
        cloudSyncPending = cloudSyncPending,
        importAutomatically = importAutomatically,
        status = status,
        error = error,
        onImport = { selected ->
            targetForImport = selected
            importLauncher.launch("*/*")
        },
        onExport = { selected ->
            targetForExport = selected
            exportLauncher.launch("${selected.name.bounded()}.ics")
        },
        onReplace = { selected ->
            targetForReplacement = selected
            replaceLauncher.launch("*/*")
        },
        onDelete = deleteAction,
    )
    // prepareReplace runs for each new request. On success it sets the dialog's status and
    // pendingReplacement. On failure it shows an account-aware error message instead.
    replaceState.value?.let { request ->
        LaunchedEffect(request) {
            try {
                actions.prepareReplace(request).also { replacement ->
                    status = i18n.text(replacement.statusMessage)
                    error = ""
                    pendingReplacement = replacement
                }
            } catch (exception: RemoteOperationCancelledException) {
                throw exception
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = calendarExchangeErrorMessage(
                    exception = exception,
                    i18n = i18n,
                    phoneOnly = account == null,
                )
            } finally {
                // Clearing the request in finally removes this effect whatever the outcome, so the
                // same file is not prepared again.
                replaceState.value = null
            }
        }
    }
    // The request is cleared right after runExchange launches its coroutine, not when the exchange
    // finishes.
    exchangeState.value?.let { request ->
        LaunchedEffect(request) {
            runExchange(
                scope = scope,
                busy = busy,
                updateBusy = { busy = it },
                updateStatus = { status = it },
                updateError = { error = it },
                i18n = i18n,
            ) {
                actions.exchange(request)
                cloudSyncPending = true
                refresh()
            }
            exchangeState.value = null
        }
    }
    // Confirming looks up the current source by the reviewed target id. If that source has
    // vanished, replaceSelected receives null and does nothing.
    pendingReplacement?.let { replacement ->
        CalendarExchangeConfirmation(
            title = replacement.statusMessage,
            body = i18n.text("calendar.exchange_replace_body"),
            confirmLabel = i18n.text("calendar.exchange_replace"),
            accentColor = replacement.accentColor,
            onConfirm = {
                replaceSelected(sources.firstOrNull { it.id == replacement.target.id })
            },
            onDismiss = {
                dismissReplacement()
            },
        )
    }
}

/**
 * busy is passed as a value, so the guard tests the caller's reading of the flag. A call made
 * while busy is dropped without any status or error.
 */
private fun runExchange(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: Boolean,
    updateBusy: (Boolean) -> Unit,
    updateStatus: (String) -> Unit,
    updateError: (String) -> Unit,
    i18n: MorgaI18n,
    reportSuccess: Boolean = true,
    action: suspend () -> Unit,
) {
    if (busy) {
        return
    }
    updateBusy(true)
    // Clearing the error before launching removes the message from any earlier failure once new
    // work starts.
    updateError("")
    scope.launch {
        try {
            action()
            if (reportSuccess) {
                updateStatus(i18n.text("calendar.exchange_finished"))
            }
        } catch (cancelled: RemoteOperationCancelledException) {
            throw cancelled
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            updateError(i18n.text("calendar.exchange_failed"))
        } finally {
            // This runs after success, failure and cancellation alike.
            updateBusy(false)
        }
    }
}
