package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.PreferredContactBookKey
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactDisplayName
import de.teltedex.caldavmail.domain.contactPhoto
import de.teltedex.caldavmail.domain.pickContactPhoto
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.deviceBookPublishing
import de.teltedex.caldavmail.domain.deviceTransferEntries
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.newContactVCardVersion

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The contacts section: the books of this device and of the signed-in account, one book's
 * contacts as an alphabetical list, a reader with mail and dial actions, and an editor for new and
 * changed contacts; the phone's own contact books are listed too, and their contacts are copied or
 * moved from there into app books or other device books. CalDavMailApp hosts it in the CONTACTS branch of its SectionWorkspace `when`:
 * `AppSection.CONTACTS -> ContactsWorkspace()`; [onCompose] is where the shell routes a chosen
 * mail address (to the mail section's composer). Everything it writes goes through the book's
 * repository, so a CardDAV book's server sees a change before the app shows it, and it reloads
 * whenever [addressBookRevision] moves (a sync, an import, the Android publishing loop).
 */
@Composable
fun ContactsWorkspace(onCompose: (String) -> Unit = {}) {
    val cloud = remember { defaultMorgaCloudController() }
    val preferences = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    val dial = rememberContactDialer()
    val revision by addressBookRevision.collectAsState()
    val nameDisplay = rememberContactNameDisplay()

    val viewPreference = remember { mutableStateOf<String?>(null) }
    val showingDeviceContacts = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<BookSelection?>(null) }
    val contacts = remember { mutableStateOf<List<AddressBookContact>>(emptyList()) }
    val detail = remember { mutableStateOf<AddressBookContact?>(null) }
    val books = remember { mutableStateOf<List<BookSelection>>(emptyList()) }
    val conflicts = remember { mutableStateOf<List<Pair<AddressBookRepository, CollectionRecord>>>(emptyList()) }
    val editor = remember { mutableStateOf(false) }
    // The device's own contact books: one is shown in place of an app book, and its contacts can
    // be copied or moved into app books and other device books (transferAll).
    val i18n = LocalMorgaI18n.current
    val hasSubscription = LocalMorgaAccountPlan.current == "abo"
    val device = remember { defaultDeviceAddressBook() }
    val deviceSources = remember { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
    val deviceSource = remember { mutableStateOf<DeviceContactSource?>(null) }
    val deviceContacts = remember { mutableStateOf<List<DeviceAddressContact>>(emptyList()) }
    val deviceRefresh = remember { mutableIntStateOf(0) }
    // The stores the refresh syncs (reloadAndSynchronize): this device's books, the signed-in
    // account's as the last reload found them, and the books published to Android contacts.
    val local = remember { defaultAddressBookRepository() }
    val userRepository = remember { mutableStateOf<AddressBookRepository?>(null) }
    val publishing = remember { deviceBookPublishing() }
    val syncStatus = remember { mutableStateOf("") }
    val transferResult = remember { mutableStateOf("") }
    var transferring by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    /** Runs one user action at a time; its failure shows as text and leaves the state as it was. */
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = safeUiError(failure)
            } finally {
                busy = false
            }
        }
    }

    /** Shows [book]'s contacts; the reader closes, since its contact belonged to the old book. */
    suspend fun show(book: BookSelection) {
        val loaded = book.repository.contacts(book.book.id)
        selected.value = book
        contacts.value = loaded
        detail.value = detail.value?.let { open -> loaded.firstOrNull { it.id == open.id && book.book.id == open.bookId } }
    }

    // The books of this device and of the signed-in account, read again whenever a repository
    // reports a change; the book shown stays the selected one, else the one viewed last, else the
    // preferred one, else the first.
    LaunchedEffect(revision) {
        try {
            userRepository.value = cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository)
            val repositories = listOfNotNull(local, userRepository.value)
            books.value = repositories.flatMap { repository -> repository.books().map { BookSelection(repository, it) } }
            conflicts.value = repositories.flatMap { repository ->
                repository.store.snapshot().records.filter { it.type == "contact.card" && it.conflict != null && !it.deleted }
                    .map { repository to it }
            }
            viewPreference.value = preferences.loadUiValue(ViewedContactBookKey)
            val preferred = preferences.loadUiValue(PreferredContactBookKey)
            val shown = books.value.firstOrNull { it.key == selected.value?.key }
                ?: books.value.firstOrNull { it.key == viewPreference.value }
                ?: books.value.firstOrNull { it.key == preferred }
                ?: books.value.firstOrNull()
            if (shown != null) show(shown) else {
                selected.value = null
                contacts.value = emptyList()
                detail.value = null
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = safeUiError(failure)
        }
    }

    // Device books are listed only while contacts may be read (DeviceContactLoader); the DAV
    // bridge's own accounts are app books already. A move or a device target bumps deviceRefresh;
    // without access, the device access button asks for it and reads them (DeviceContactRefreshAction).
    val devicePermission = remember { mutableStateOf(false) }
    val deviceError = remember { mutableStateOf("") }
    val deviceStatus = remember { mutableStateOf("") }
    val deviceBusy = remember { mutableStateOf(false) }
    val loadDevice = remember { DeviceContactLoader(i18n, device, devicePermission, deviceSources, deviceError) }
    val refreshDevice = DeviceContactRefreshAction(scope, deviceBusy, deviceError, deviceStatus, device, i18n, devicePermission, deviceSources)
    LaunchedEffect(revision, deviceRefresh.intValue) {
        loadDevice()
        try {
            deviceContacts.value = deviceSource.value?.let { deviceTransferEntries(device.contacts(""), it.key) }.orEmpty()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = contactSyncError(failure, i18n)
        }
    }
    fun deviceLabel(source: DeviceContactSource) = source.label.ifBlank { i18n.text("contacts.phone_storage") }
    val editDeviceContact = rememberDeviceContactEditor { deviceRefresh.intValue++ }

    val selection = selected.value.takeUnless { showingDeviceContacts.value }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            var choosing by remember { mutableStateOf(false) }
            Box {
                TextButton(onClick = { choosing = true }, enabled = books.value.isNotEmpty() || deviceSources.value.isNotEmpty()) {
                    Text(deviceSource.value?.takeIf { showingDeviceContacts.value }?.let(::deviceLabel) ?: selection?.book?.name ?: tr("contacts.exchange_no_books"))
                }
                DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                    books.value.forEach { book ->
                        DropdownMenuItem(
                            text = { Text(book.book.name) },
                            onClick = {
                                choosing = false
                                run {
                                    show(book)
                                    detail.value = null
                                    showingDeviceContacts.value = false
                                    saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
                                }
                            },
                        )
                    }
                    deviceSources.value.forEach { source ->
                        DropdownMenuItem(
                            text = { Text(deviceLabel(source)) },
                            onClick = {
                                choosing = false
                                detail.value = null
                                deviceSource.value = source
                                showingDeviceContacts.value = true
                                deviceRefresh.intValue++
                            },
                        )
                    }
                }
            }
            if (!devicePermission.value) {
                TextButton(onClick = { refreshDevice() }, enabled = !deviceBusy.value) { Text(tr("contacts.device_access")) }
            }
            if (showingDeviceContacts.value && deviceContacts.value.isNotEmpty()) {
                TextButton(onClick = { transferring = true }, enabled = !busy) { Text(tr("contacts.transfer")) }
            }
            // The books' servers, the cloud and the Android copy are synced; their changes reload
            // the list through addressBookRevision. This workspace shows no contact variants, so
            // those states (and the plain conflict list) are fresh ones.
            if (selection != null) {
                TextButton(onClick = {
                    run {
                        reloadAndSynchronize(
                            local, selected, userRepository, hasSubscription, contacts, detail, mutableStateOf(emptyList()),
                            mutableStateOf(""), mutableStateOf(emptyList()), books, mutableStateOf(emptyList()), device, cloud,
                            publishing, i18n, syncStatus,
                        )
                    }
                }, enabled = !busy) { Text(tr("contacts.refresh")) }
            }
            if (selection != null && selection.book.writable && !editor.value) {
                TextButton(onClick = { detail.value = null; editor.value = true }, enabled = !busy) {
                    Text(tr("contacts.new_contact"))
                }
            }
            // Sources are linked to the account's own books only (the dialog checks the session).
            var linking by remember { mutableStateOf(false) }
            if (selection != null && selection.book.synchronized && selection.book.source == null) {
                TextButton(onClick = { linking = true }, enabled = !busy) { Text(tr("contacts.linked_locations")) }
            }
            if (linking && selection != null) LinkedContactSourcesDialog(selection, cloud) { linking = false }
            // A writable book still holding vCard 3.0 cards is offered the upgrade to 4.0; the
            // saved cards reload the list through addressBookRevision.
            var upgrading by remember { mutableStateOf(false) }
            if (selection != null && selection.book.writable && contacts.value.any { it.card.values("VERSION").singleOrNull() == "3.0" }) {
                TextButton(onClick = { upgrading = true }, enabled = !busy) { Text(tr("contacts.upgrade_title")) }
            }
            // The book's vCard formats: what its server offers and what a new contact is written in.
            var formats by remember { mutableStateOf(false) }
            if (selection != null) TextButton(onClick = { formats = true }) { Text(tr("contacts.format_information")) }
            if (formats && selection != null) AddressBookFormatDialog(selection.book) { formats = false }
            if (upgrading && selection != null) {
                val request = ContactUpgradeRequest(selection)
                // Saved cards of a synchronized book go on to the cloud once the server confirmed
                // them; the workspace is read again either way. Variants are not shown here, so
                // their states are fresh ones.
                ContactVCardUpgradeDialog(request, onDismiss = { upgrading = false }, onChanged = { confirmed ->
                    run {
                        confirmAndReloadAddressBookWorkspace(
                            confirmed, request, cloud, preferences, device, viewPreference, mutableStateOf(null),
                            showingDeviceContacts, selected, contacts, detail, mutableStateOf(emptyList()), mutableStateOf(""),
                            mutableStateOf(emptyList()), books, mutableStateOf(emptyList()), mutableStateOf(null),
                            defaultAddressBookRepository(), hasSubscription,
                        )
                    }
                })
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        listOf(deviceError.value, deviceStatus.value, syncStatus.value).filter(String::isNotEmpty).forEach { Text(it, color = MaterialTheme.colorScheme.error) }
        if (showingDeviceContacts.value && transferResult.value.isNotEmpty()) Text(transferResult.value)
        // A contact changed here and in the cloud at once: the user keeps one of the two.
        conflicts.value.forEach { (repository, record) ->
            val name = runCatching { VCardDocument(AddressBookRepository.fields(record.payload, 3)[2]).displayName }.getOrDefault(record.id)
            Text("${tr("contacts.sync_conflict")}: $name", color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { run { resolveConflictPreferDevice(record, mutableStateOf(repository)) } }, enabled = !busy) {
                    Text(tr("contacts.keep_local"))
                }
                TextButton(onClick = { run { resolveConflictPreferCloud(record, mutableStateOf(repository)) } }, enabled = !busy) {
                    Text(tr("contacts.use_remote"))
                }
            }
        }
        val opened = detail.value
        when {
            selection != null && editor.value -> ContactEditor(
                previous = opened?.card,
                busy = busy,
                onCancel = { editor.value = false },
                onSave = { card ->
                    run {
                        // The variant and detail-revision states are fresh ones: this workspace
                        // shows no contact variants. The reader then opens the saved contact.
                        saveAddressBookDocument(
                            selection, opened?.id, card, opened?.card, cloud, editor, showingDeviceContacts,
                            deviceRefresh, selected, contacts, detail, mutableStateOf(emptyList()), mutableStateOf(""),
                            mutableStateOf(emptyList()), preferences, viewPreference, mutableIntStateOf(0),
                        )
                        show(selection)
                        detail.value = contacts.value.firstOrNull { it.card.uid == card.uid }
                    }
                },
                newVersion = selection.book.source.newContactVCardVersion(),
            )
            selection != null && opened != null -> Column {
                ContactLinkedLocations(BookContact(selection, opened), cloud, busy) { run { show(selection) } }
                ContactReader(
                contact = opened,
                writable = selection.book.writable,
                busy = busy,
                // A sideways swipe opens the next or previous contact in the list's order.
                modifier = Modifier.contactReadSwipes(opened.id, !busy) { next ->
                    val ordered = contactListSections(contacts.value) { it.card.contactDisplayName(nameDisplay) }.flatMap { it.entries }
                    adjacentContact(ordered, opened.id, next) { it.id }?.let { detail.value = it }
                },
                onCompose = onCompose,
                onDial = dial,
                onBack = { detail.value = null },
                onEdit = { editor.value = true },
                onDelete = {
                    run {
                        deleteContactAndRefresh(selection, opened, cloud, detail)
                        show(selection)
                    }
                },
                )
            }
            showingDeviceContacts.value -> AlphabeticalContactList(
                entries = deviceContacts.value,
                displayName = { it.name },
                entryKey = { it.lookupKey },
                modifier = Modifier.weight(1f),
            ) { contact ->
                // A phone contact opens in the phone's own contacts editor; its list is read
                // again when the user comes back.
                ListItem(
                    headlineContent = { Text(contact.name) },
                    leadingContent = { ContactListLeadingContent(contact.name) {} },
                    modifier = Modifier.clickable(enabled = contact.providerId != null && !busy) {
                        try {
                            editDeviceContact(contact)
                        } catch (unavailable: IllegalStateException) {
                            error = safeUiError(unavailable)
                        }
                    },
                )
            }
            else -> AlphabeticalContactList(
                entries = contacts.value,
                displayName = { it.card.contactDisplayName(nameDisplay) },
                entryKey = { it.id },
                modifier = Modifier.weight(1f),
            ) { contact ->
                ListItem(
                    headlineContent = { Text(contact.card.contactDisplayName(nameDisplay)) },
                    leadingContent = { ContactListLeadingContent(contact.card.contactDisplayName(nameDisplay), contactPhoto(contact.card)) {} },
                    modifier = Modifier.clickable { detail.value = contact },
                )
            }
        }
    }
    val source = deviceSource.value
    if (transferring && source != null) {
        // Copies go to every chosen target; a move takes exactly one, since moved contacts leave
        // the device book.
        var bookTargets by remember { mutableStateOf(emptyList<BookSelection>()) }
        var deviceTargets by remember { mutableStateOf(emptyList<DeviceContactSource>()) }
        var move by remember { mutableStateOf(false) }
        val single = bookTargets.size + deviceTargets.size == 1
        AlertDialog(
            onDismissRequest = { if (!busy) transferring = false },
            title = { Text(tr("contacts.transfer")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    books.value.filter { it.book.writable }.forEach { target ->
                        TransferChoice(target in bookTargets, target.book.name, !busy) { bookTargets = if (it) bookTargets + target else bookTargets - target }
                    }
                    deviceSources.value.filter { it.canCreate && it.key != source.key }.forEach { target ->
                        TransferChoice(target in deviceTargets, deviceLabel(target), !busy) { deviceTargets = if (it) deviceTargets + target else deviceTargets - target }
                    }
                    TransferChoice(move, tr("contacts.transfer_move"), !busy) { move = it }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    transferring = false
                    run {
                        transferAll(
                            move && single, bookTargets, deviceTargets, books.value.associate { it.key to it.book.name },
                            device, deviceContacts.value, hasSubscription, cloud, i18n, deviceRefresh, transferResult,
                        )
                    }
                }, enabled = !busy && (bookTargets.isNotEmpty() || deviceTargets.isNotEmpty()) && (!move || single)) {
                    Text(tr("contacts.transfer"))
                }
            },
            dismissButton = { TextButton(onClick = { transferring = false }) { Text(tr("common.cancel")) } },
        )
    }
}

/** One choice of the transfer dialog: a target, or whether the contacts move. */
@Composable
private fun TransferChoice(checked: Boolean, label: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, enabled = enabled, onValueChange = onChange)) {
        Checkbox(checked, null, enabled = enabled)
        Text(label, Modifier.padding(top = 12.dp))
    }
}

/** The opened contact: its name, every field the card holds, and what can be done with it. */
@Composable
private fun ContactReader(
    contact: AddressBookContact,
    writable: Boolean,
    busy: Boolean,
    modifier: Modifier,
    onCompose: (String) -> Unit,
    onDial: (String) -> Unit,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The back key closes the contact as its Back button does.
    PlatformBackHandler(true, onBack)
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onBack) { Text(tr("common.back")) }
            if (writable) {
                TextButton(onClick = onEdit, enabled = !busy) { Text(tr("common.edit")) }
                TextButton(onClick = onDelete, enabled = !busy) { Text(tr("common.delete")) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ContactAvatar(contact.card.displayName, contactPhoto(contact.card))
            Text(contact.card.displayName, style = MaterialTheme.typography.headlineSmall)
        }
        ContactActions(contact.card.contactChannels(), enabled = !busy, onCompose = onCompose, onDial = onDial)
        contact.card.contactFields.forEach { field ->
            val value = field.values.flatten().filter(String::isNotBlank).joinToString(" ")
            if (value.isNotEmpty()) {
                ListItem(
                    headlineContent = { Text(value) },
                    overlineContent = { Text(field.kind.name) },
                )
            }
        }
    }
}

/**
 * Edits the name (FN, and N's family and given names when it changed), the first mail address,
 * the first phone number, the photo and the time zones (ContactTimeZoneEditor; the calendar shows
 * them beside events with the contact); other fields of the card stay as they are. A new contact
 * gets [newVersion], the vCard version its book's server takes.
 */
@Composable
private fun ContactEditor(
    previous: VCardDocument?,
    busy: Boolean,
    newVersion: String,
    onCancel: () -> Unit,
    onSave: (VCardDocument) -> Unit,
) {
    // The back key cancels the edit as the cancel button does.
    PlatformBackHandler(true, onCancel)
    val scope = rememberCoroutineScope()
    val fields = remember(previous) { previous?.contactFields.orEmpty() }
    val email = remember(previous) { fields.firstOrNull { it.kind == VCardContactFieldKind.EMAIL } }
    val phone = remember(previous) { fields.firstOrNull { it.kind == VCardContactFieldKind.TEL } }
    var name by remember(previous) { mutableStateOf(previous?.displayName.orEmpty()) }
    var emailText by remember(previous) { mutableStateOf(email?.values?.flatten()?.firstOrNull().orEmpty()) }
    var phoneText by remember(previous) { mutableStateOf(phone?.values?.flatten()?.firstOrNull().orEmpty()) }
    // A 3.0 card (or a new one its server takes as 3.0) reads and writes TZ the legacy way.
    val legacy = (previous?.values("VERSION")?.firstOrNull() ?: newVersion) == "3.0"
    var zones by remember(previous) {
        mutableStateOf(fields.filter { it.kind == VCardContactFieldKind.TZ && it.values.singleOrNull()?.size == 1 })
    }
    val previousPhoto = remember(previous) { previous?.let(::contactPhoto) }
    var photo by remember(previous) { mutableStateOf(previousPhoto) }
    var problem by remember { mutableStateOf<String?>(null) }

    fun edited(field: VCardContactField?, kind: VCardContactFieldKind, text: String): VCardContactField? = when {
        field != null -> field.copy(values = listOf(listOf(text.trim())))
        text.isNotBlank() -> VCardContactField(kind, values = listOf(listOf(text.trim())))
        else -> null
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(name, { name = it }, label = { Text(tr("contacts.name")) }, singleLine = true)
        OutlinedTextField(emailText, { emailText = it }, label = { Text(tr("contacts.email")) }, singleLine = true)
        OutlinedTextField(phoneText, { phoneText = it }, label = { Text(tr("contacts.phone")) }, singleLine = true)
        zones.forEachIndexed { position, zone ->
            ContactTimeZoneEditor(zone, legacy, !busy) { changed -> zones = zones.toMutableList().also { it[position] = changed } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            ContactAvatar(name, photo)
            // The picked image is checked as contactPhoto reads it (JPEG or PNG, at most 1 MiB).
            TextButton(onClick = {
                scope.launch {
                    problem = null
                    runCatching { pickContactPhoto() }
                        .onSuccess { picked -> picked?.let { photo = it } }
                        .onFailure { if (it is CancellationException) throw it else problem = safeUiError(it) }
                }
            }, enabled = !busy) { Text(tr("contacts.photo")) }
            // Fields the card may take more of; the menu says why one cannot be added.
            var adding by remember { mutableStateOf(false) }
            Box {
                TextButton(onClick = { adding = true }, enabled = !busy) { Text(tr("contacts.add_field")) }
                DropdownMenu(expanded = adding, onDismissRequest = { adding = false }) {
                    val reason = contactFieldUnavailableReason(VCardContactFieldKind.TZ, zones, previous, true, !legacy)
                    DropdownMenuItem(
                        text = { ContactFieldMenuLabel(tr("contacts.zone_value"), reason) },
                        onClick = {
                            zones = zones + VCardContactField(VCardContactFieldKind.TZ)
                            adding = false
                        },
                        enabled = reason == null,
                    )
                }
            }
        }
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onCancel, enabled = !busy) { Text(tr("common.cancel")) }
            TextButton(
                onClick = {
                    // A field the card cannot take (an offset in the wrong form, say) is named
                    // below the fields; the editor stays open.
                    problem = null
                    val card = runCatching { if (previous == null) {
                        VCardDocument.create(name.trim(), emailText.trim(), phoneText.trim(), version = newVersion)
                            .let { created -> created.withContactFields(name.trim(), listOf(structuredName(created, name)) + zones) }
                    } else {
                        previous.withContactFields(
                            name.trim(),
                            listOfNotNull(
                                edited(email, VCardContactFieldKind.EMAIL, emailText),
                                edited(phone, VCardContactFieldKind.TEL, phoneText),
                                structuredName(previous, name).takeIf { name.trim() != previous.displayName },
                            ) + zones,
                        )
                    } }.getOrElse { problem = safeUiError(it); return@TextButton }
                    onSave(if (photo != previousPhoto) card.withPhoto(photo) else card)
                },
                enabled = !busy && name.isNotBlank(),
            ) { Text(tr("common.save")) }
        }
    }
}

/**
 * The card's N field (its own line when it has one, else a new one) holding [name] split as the
 * list shows names by default (ContactNameDisplay.format, given name before family name): the
 * last word is the family name, the words before it the given name; other components stay.
 */
private fun structuredName(card: VCardDocument, name: String): VCardContactField {
    val words = name.trim().split(Regex("\\s+")).filter(String::isNotBlank)
    val family = if (words.size > 1) words.last() else ""
    val given = (if (words.size > 1) words.dropLast(1) else words).joinToString(" ")
    val field = card.contactFields.firstOrNull { it.kind == VCardContactFieldKind.N } ?: VCardContactField(VCardContactFieldKind.N)
    return field.withValues(0, listOf(family)).withValues(1, listOf(given))
}
