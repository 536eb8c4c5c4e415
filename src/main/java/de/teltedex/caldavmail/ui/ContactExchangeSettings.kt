/*
 * Renders a Compose panel for choosing a contact book and either exporting its contacts to a vCard
 * file or importing a file into it. A book is either a local or cloud repository book or an
 * Android device contact source. A LaunchedEffect rebuilds both lists whenever the session, the
 * book revision, the subscription, the device access or the reload counter changes. Buttons go
 * through runExchange or runDeviceExchange, which share the busy, error, status and pendingSync
 * state with the effect and the rendered UI.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.canLink
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.encodeVCardCards
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

/**
 * A non-null externalFile means a file handed in from outside is being imported; then no device
 * book, header or permission button is shown, and a close button appears. exportOnly switches
 * between export and import and widens which books are offered.
 */
@Composable
fun ContactExchangeSettings(
    externalFile: ExternalExchangeFile? = null,
    onExternalClose: () -> Unit = {},
    exportOnly: Boolean = false,
    deviceAccessRevision: Int = 0,
    onDeviceAccessChanged: () -> Unit = {},
) {
    val files = rememberExchangeFiles()
    // Keyed on externalFile, so device is null for every external import, and all device sources
    // and device actions disappear with it.
    val device = remember(externalFile) { if (externalFile == null) defaultDeviceAddressBook() else null }
    var deviceSources by remember(device) { mutableStateOf(emptyList<DeviceContactSource>()) }
    // This is only the first guess; the effect re-reads the permission on each load.
    var hasDeviceAccess by remember(device) { mutableStateOf(device?.hasLinkedReadPermission() == true) }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val hasSubscription = LocalMorgaAccountPlan.current == "abo"
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    val booksRevision by addressBookRevision.collectAsState()
    // Keyed on sessionRevision as well, so after an account change the old account's books vanish
    // at once instead of staying visible until the reload finishes.
    var books by remember(externalFile, sessionRevision) { mutableStateOf(emptyList<BookSelection>()) }
    // One string space holds both repository book keys and deviceContactBookKey values, so it
    // resolves to at most one of selected or selectedDevice below.
    var selectedKey by remember(externalFile) { mutableStateOf<String?>(null) }
    val bookLabels = remember(books, i18n) { contactBookLabels(books, i18n, true) }
    // Export offers every book and source; import offers only writable books and linkable device
    // sources.
    val choices = books.filter { exportOnly || it.book.writable }
    val deviceChoices = deviceSources.filter { exportOnly || it.canLink }
    val selected = choices.firstOrNull { it.key == selectedKey }
    val selectedDevice = deviceChoices.firstOrNull { deviceContactBookKey(it.key) == selectedKey }

    fun deviceLabel(source: DeviceContactSource): String =
        source.label.ifBlank { i18n.text("contacts.phone_storage") }

    var choosing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Starts true, so the actions stay disabled until the first load completes.
    var loading by remember(externalFile, sessionRevision) { mutableStateOf(true) }
    var loadError by remember(externalFile, sessionRevision) { mutableStateOf<String?>(null) }
    // Bumped to rerun the loading effect, both by the retry button and after a permission request.
    var reload by remember(externalFile) { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // The raw State objects are kept so importExchangeFile and exchangeBookImport can write status
    // and pendingSync themselves.
    val statusState = remember(externalFile) { mutableStateOf<String?>(null) }
    var status by statusState
    val pendingSyncState = remember(externalFile) { mutableStateOf<BookSelection?>(null) }
    var pendingSync by pendingSyncState
    LaunchedEffect(externalFile, sessionRevision, booksRevision, reload, deviceAccessRevision, hasSubscription) {
        loading = true
        try {
            val session = defaultMorgaCloudSessionStore().load()
            val user = session?.userId
            // The local repository is always included, and the signed-in user's repository only
            // when a session exists; each book is adjusted by withContactAccess for the current
            // plan.
            val available = listOfNotNull(
                defaultAddressBookRepository(),
                user?.let { defaultAddressBookRepository(it) },
            ).flatMap { repository ->
                repository.books().map { BookSelection(repository, it.withContactAccess(hasSubscription)) }
            }
            // If a key change cancelled this run during the load, it stops here, so a stale list
            // never overwrites a newer one.
            ensureActive()
            books = available
            val eligible = available.filter { exportOnly || it.book.writable }
            hasDeviceAccess = device?.hasLinkedReadPermission() == true
            deviceSources = if (device == null || !hasDeviceAccess) emptyList() else {
                // Sources are the writable ones plus those seen on listed contacts, deduplicated
                // by key and sorted by their shown label.
                val visible = device.contacts("").flatMap { it.sources }
                (device.writableSources() + visible)
                    .distinctBy { it.key }
                    .sortedBy { deviceLabel(it) }
            }
            val eligibleKeys = eligible.map { it.key } + deviceSources
                .filter { exportOnly || it.canLink }
                .map { deviceContactBookKey(it.key) }
            // A selection that is no longer eligible is replaced only when exactly one candidate
            // exists; with two writable books and no device sources, singleOrNull gives null and
            // the user must choose again.
            if (selectedKey !in eligibleKeys) {
                selectedKey = eligibleKeys.singleOrNull()
            }
            loadError = null
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being shown as a load error by the
            // generic catch.
            throw error
        } catch (error: Exception) {
            loadError = safeUiError(error)
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar never stays on.
            loading = false
        }
    }
    val canUseBooks = !busy && !loading && loadError == null

    // A retry targets pendingSync instead of the selection and skips the canUseBooks check, but is
    // still refused while busy; only a fresh run clears status and pendingSync.
    fun runExchange(retry: Boolean = false, action: suspend (BookSelection) -> Unit) {
        val target = (if (retry) pendingSync else selected) ?: return
        if (busy || !retry && !canUseBooks) return
        busy = true
        error = null
        if (!retry) {
            status = null
            pendingSync = null
        }
        scope.launch {
            try {
                // Cloud books may only be changed while the same account is still signed in.
                val owner = target.repository.scope
                // The session is loaded again here rather than taken from the remembered list, so
                // a sign-out or account switch after loading is still caught; books scoped "local"
                // skip the check.
                if (owner != "local" && defaultMorgaCloudSessionStore().load()?.userId != owner) {
                    throw IllegalStateException(i18n.text("contacts.exchange_account_changed"))
                }
                action(target)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // The read-only key gets its own translated text; every other failure goes through
                // safeUiError.
                error = if (failure.message == "contacts.book_read_only") i18n.text("contacts.book_read_only") else safeUiError(failure)
            } finally {
                busy = false
            }
        }
    }

    // Device actions have no retry path, so they always clear status and pendingSync before
    // starting.
    fun runDeviceExchange(
        source: DeviceContactSource,
        action: suspend (DeviceAddressBook, DeviceContactSource) -> Unit,
    ) {
        val provider = device ?: return
        if (!canUseBooks) return
        busy = true
        error = null
        status = null
        pendingSync = null
        scope.launch {
            try {
                // The permission is checked again because it may have been revoked since the list
                // was loaded.
                if (!provider.hasLinkedReadPermission()) throw IllegalStateException("contacts.android_permission")
                action(provider, source)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val message = failure.message
                // Only these two message keys are translated directly; requireNotNull merely
                // satisfies the type, because the equality check already excludes null.
                error = if (message == "contacts.android_permission" || message == "contacts.source_unavailable") {
                    i18n.text(requireNotNull(message))
                } else contactSyncError(failure, i18n)
            } finally {
                busy = false
            }
        }
    }

    // Shared by both export paths; it reports an empty book as a status instead of writing a file.
    suspend fun exportCards(
        label: String,
        cards: List<VCardDocument>,
        verify: suspend () -> Unit = {},
    ) {
        if (cards.isEmpty()) {
            status = i18n.text("contacts.exchange_empty")
            return
        }
        // Encoding runs on the Default dispatcher, so large books do not block the UI thread.
        val encoded = withContext(Dispatchers.Default) {
            encodeVCardCards(cards).encodeToByteArray()
        }
        // Called after encoding and before writing, so a throwing verify stops the export without
        // producing a file.
        verify()
        // Characters other than letters, digits, space, dash and underscore become underscores,
        // and the name is cut to 80 characters: "Work/Home" becomes "Work_Home.vcf", and a label
        // of only spaces becomes "MOrga.vcf".
        val fileName = label.map { if (it.isLetterOrDigit() || it in " -_") it else '_' }
            .joinToString("").trim().take(80).ifBlank { "MOrga" } + ".vcf"
        // The success status appears only when write returns true; otherwise status stays null.
        if (files.write(ExchangeFileType.VCARD, fileName, encoded)) {
            status = i18n.text("contacts.exchange_exported", mapOf("count" to cards.size))
        }
    }

    Column(
        Modifier.fillMaxWidth().widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (externalFile == null) {
            Text(tr(if (exportOnly) "exchange.export" else "exchange.import"), fontWeight = FontWeight.Bold)
            Text(
                tr(if (exportOnly) "contacts.exchange_export_help" else "contacts.exchange_import_help"),
                color = MorgaAppearance.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // After the request it calls onDeviceAccessChanged and bumps reload, so the effect
        // re-reads the permission and the device sources.
        if (device != null && !hasDeviceAccess) {
            TextButton({
                busy = true
                scope.launch {
                    try {
                        device.requestLinkedReadPermission()
                        onDeviceAccessChanged()
                        reload += 1
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy && !loading) { Text(tr("contacts.grant_access")) }
        }
        // Shown only after a successful load, so an empty list during loading or after an error
        // gives no false hint.
        if (canUseBooks && choices.isEmpty() && deviceChoices.isEmpty()) {
            Text(
                tr("contacts.exchange_no_books"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box {
            OutlinedButton({ choosing = true }, Modifier.fillMaxWidth(), enabled = canUseBooks && (choices.isNotEmpty() || deviceChoices.isNotEmpty())) {
                Text(selected?.let { bookLabels.getValue(it.key) }
                    ?: selectedDevice?.let { deviceLabel(it) }
                    ?: tr("contacts.exchange_select_book"))
            }
            SettingsDropdownMenu(choosing, { choosing = false }, title = tr("contacts.exchange_select_book")) {
                choices.forEach { target -> DropdownMenuItem({ Text(bookLabels.getValue(target.key)) }, {
                    selectedKey = target.key
                    choosing = false
                    status = null
                    error = null
                    pendingSync = null
                }, enabled = canUseBooks) }
                deviceChoices.forEach { source -> DropdownMenuItem({ Text(deviceLabel(source)) }, {
                    selectedKey = deviceContactBookKey(source.key)
                    choosing = false
                    status = null
                    error = null
                    pendingSync = null
                }, enabled = canUseBooks) }
            }
        }
        // The SIM note appears only when importing into a SIM source.
        if (!exportOnly && selectedDevice?.isSim == true) {
            Text(
                tr("contacts.transfer_sim_fields"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (exportOnly) OutlinedButton(
            {
                // A device selection takes precedence; otherwise the repository book's contacts
                // are mapped to their cards.
                if (selectedDevice != null) {
                    runDeviceExchange(selectedDevice) { provider, source ->
                        exportCards(deviceLabel(source), provider.cards(source))
                    }
                } else runExchange {
                    exportCards(it.book.name, it.repository.contacts(it.book.id).map { contact -> contact.card })
                }
            },
            enabled = canUseBooks && (selected != null || selectedDevice != null),
        ) { Text(tr("exchange.export")) }
        if (!exportOnly) {
            // For an external file the button turns off once status is set, so one file is
            // imported at most once per panel; the close button then reads close instead of
            // cancel.
            val importEnabled = canUseBooks && ((selected?.book?.writable == true || selectedDevice?.canLink == true) && (externalFile == null || status == null))
            OutlinedButton(
                {
                    if (selectedDevice != null) runDeviceExchange(selectedDevice) { provider, source ->
                        importExchangeFile(provider, source, files, i18n, statusState)
                    }
                    else runExchange { target ->
                        // Sets pendingSync before synchronizing: the cards are already imported, so
                        // a failed sync leaves a retry that only synchronizes again.
                        exchangeBookImport(target, externalFile, files, i18n, statusState, pendingSyncState)
                    }
                },
                enabled = importEnabled,
            ) { Text(tr(if (externalFile == null) "exchange.import" else "contacts.exchange_import")) }
        }
        if (busy || loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        loadError?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton({ reload += 1 }, enabled = !busy && !loading) { Text(tr("common.retry")) }
        }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Hidden while busy, so a retry cannot start while a sync runs; it reuses the stored
        // target and keeps the import status.
        if (pendingSync != null && !busy) {
            Text(
                tr("contacts.exchange_sync_pending"),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton({ runExchange(retry = true) { synchronizeImport(pendingSyncState, it) } }) { Text(tr("common.retry")) }
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Disabled while busy, so the panel cannot be closed in the middle of an import.
        if (externalFile != null) TextButton(onExternalClose, Modifier.align(Alignment.End), enabled = !busy) { Text(tr(if (status == null) "common.cancel" else "common.close")) }
    }
}
