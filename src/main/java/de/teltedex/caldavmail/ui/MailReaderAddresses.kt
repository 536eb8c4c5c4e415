/*
 * Builds the address parts of the mail reader and its add-contact dialog. Sender, To and Cc header
 * strings are turned into ReaderMailbox lists by readerMailboxes. Each mailbox with an email is
 * shown as an underlined link whose menu offers composing to it and, when a handler is given,
 * adding it as a contact. The dialog keeps its state in remembered MutableState values that the
 * suspend helpers loadDeviceSources, checkDeviceAccess and addReaderContact update. Account books
 * are loaded and preselected first, so a device source is only preselected when no writable
 * account book matched the stored preference.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.acceptsMailContact
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.matchesContactBookPreference

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal fun desktopReaderSenders(
    from: String,
    loadedSender: String,
    summaryName: String,
    summaryAddress: String
): List<ReaderMailbox> {
    val headerSource = from.ifBlank { loadedSender }.ifBlank { summaryAddress }
    val headerSenders = readerMailboxes(headerSource.ifBlank { summaryName })
    val headerSender = headerSenders.singleOrNull()
    // A summary name containing '@' is treated as an address, not a display name, so it is never
    // copied into the name.
    val summaryDisplayName = summaryName.trim().takeIf { it.isNotBlank() && '@' !in it }
    // A lone sender given only by address takes the summary's display name.
    return if (headerSender == null || headerSender.email.isBlank() || headerSender.name.isNotBlank() || summaryDisplayName == null) {
        // Zero or several senders, a mailbox without email, or one that already has a name are all
        // returned unchanged.
        headerSenders
    } else {
        listOf(headerSender.copy(name = summaryDisplayName))
    }
}

/**
 * Shows the subject, then a 28dp circular avatar followed by the sender links and the date in one
 * wrapping row.
 */
@Composable
internal fun DesktopReaderIdentity(
    subject: String,
    avatar: String,
    senders: List<ReaderMailbox>,
    date: String,
    onCompose: (ReaderMailbox) -> Unit,
    onAddContact: (ReaderMailbox) -> Unit
) {
    Text(subject, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MorgaAppearance.ink)
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(28.dp).background(MorgaAppearance.blue, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(avatar, style = MaterialTheme.typography.labelLarge, color = Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(8.dp))
        ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
            // weight(1f) gives the flow row the width left after the avatar and spacer, so long
            // sender lists wrap instead of pushing the avatar off screen.
            FlowRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each sender gets its own link and menu; the date is placed last so it wraps
                // along with them.
                senders.forEach { sender -> ReaderAddressLink(sender, onCompose, onAddContact) }
                Text(date, color = MorgaAppearance.muted, modifier = Modifier.padding(vertical = 2.dp))
            }
        }
    }
}

/**
 * Null headers give no rows, and a row whose header yields no mailboxes is dropped. A mail without
 * Cc shows only the To row, and To always comes before Cc.
 */
internal fun readerAddressRows(headers: MailHeaderDetails?, toLabel: String, ccLabel: String): List<ReaderAddressRow> {
    if (headers == null) return emptyList()
    return listOf(
        ReaderAddressRow(toLabel, readerMailboxes(headers.to)),
        ReaderAddressRow(ccLabel, readerMailboxes(headers.cc))
    ).filter { it.addresses.isNotEmpty() }
}

/**
 * The sender comes from headers.from when that is non-blank, otherwise from the header's existing
 * sender string; only its first mailbox is kept. To and Cc labels get a trailing colon.
 */
internal fun PlatformHtmlMessageHeader.withReadableAddresses(
    headers: MailHeaderDetails?,
    i18n: MorgaI18n
): PlatformHtmlMessageHeader = copy(
    addressRows = readerAddressRows(headers, i18n.text("compose.to") + ":", i18n.text("compose.cc") + ":"),
    senderMailbox = readerMailboxes(headers?.from?.takeIf { it.isNotBlank() } ?: sender).firstOrNull(),
    composeAddressLabel = i18n.text("mail.address_compose"),
    addContactLabel = i18n.text("mail.address_add_contact")
)

/**
 * The label is followed by one link per address, all wrapping together across lines; a null
 * onAddContact removes the add-contact menu entry.
 */
@Composable
internal fun ReaderAddressRow(
    row: ReaderAddressRow,
    onCompose: (ReaderMailbox) -> Unit,
    onAddContact: ((ReaderMailbox) -> Unit)?
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(row.label, fontWeight = FontWeight.SemiBold)
        row.addresses.forEach { ReaderAddressLink(it, onCompose, onAddContact) }
    }
}

@Composable
internal fun AddReaderContactDialog(
    address: ReaderMailbox,
    onDismiss: () -> Unit,
    onSaved: (Boolean) -> Unit
) {
    // The device address book may be null, in which case no device sources or access button
    // appear.
    val device = remember { defaultDeviceAddressBook() }
    // A null list means account books are still loading; keying on address resets loading and
    // selection when the dialog is reused for another address.
    val books = remember(address) { mutableStateOf<List<BookSelection>?>(null) }
    val deviceSources = remember(address) { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
    val preferredKey = remember(address) { mutableStateOf<String?>(null) }
    val selectedKey = remember(address) { mutableStateOf<String?>(null) }
    // Initial device access comes from the existing linked read permission; false hides device
    // sources until access is granted.
    val deviceAccess = remember(device) { mutableStateOf(device?.hasLinkedReadPermission() == true) }
    val menuOpen = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val phoneStorageLabel = tr("contacts.phone_storage")
    val permissionDenied = tr("contacts.android_permission")
    val unavailable = tr("contacts.source_unavailable")
    // Maps account book keys and device source keys to distinct display names; a device source
    // with a blank label falls back to the phone storage text.
    val labels = remember(books.value, deviceSources.value, i18n, phoneStorageLabel) {
        withUniqueContactLabels(
            contactBookLabels(books.value.orEmpty(), i18n, true) +
                deviceSources.value.associate { source -> deviceContactBookKey(source.key) to source.label.ifBlank { phoneStorageLabel } }
        )
    }
    // A book whose source is null or writable is kept; only a source explicitly marked not
    // writable is excluded.
    val availableBooks = books.value.orEmpty().filter { selection -> selection.book.source?.writable != false }
    // Account books come first in the menu, then device sources; an empty list shows the no-book
    // message.
    val bookKeys = availableBooks.map { it.key } +
        deviceSources.value.map { deviceContactBookKey(it.key) }
    val selectedBook = availableBooks.firstOrNull { it.key == selectedKey.value }
    val selectedDeviceSource = deviceSources.value.firstOrNull { deviceContactBookKey(it.key) == selectedKey.value }
    val accountChanged = tr("contacts.exchange_account_changed")
    // Runs once per address and is cancelled when the dialog leaves composition.
    LaunchedEffect(address) {
        try {
            val session = defaultMorgaCloudSessionStore().load()
            // The per-user repository is added only when a stored cloud session has a userId.
            val repositories = listOfNotNull(
                defaultAddressBookRepository(),
                session?.userId?.let(::defaultAddressBookRepository)
            )
            val loadedBooks = repositories.flatMap { repository ->
                repository.books().map { BookSelection(repository, it) }
            }
            preferredKey.value = defaultPreferencesStore().loadUiValue("preferred-contact-book")
            books.value = loadedBooks
            // Preselects the first writable account book matching the stored preference, or leaves
            // the selection null when none matches.
            selectedKey.value = loadedBooks
                .firstOrNull { book -> book.book.source?.writable != false && matchesContactBookPreference(preferredKey.value, book.repository.scope, book.book.id) }
                ?.key
            // Device sources load here only when permission is already held; otherwise the access
            // button loads them later.
            if (device != null && deviceAccess.value) {
                loadDeviceSources(deviceSources, selectedKey, preferredKey, device)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // If loading fails before books is set, books stays null but the progress bar hides,
            // and with no device sources the no-book message shows above the error.
            dialogError.value = failure.safeUiError()
        }
    }
    // Outside taps and back presses are ignored while a save or access request is running.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text(tr("mail.address_add_contact")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(address.label)
                when {
                    books.value == null && dialogError.value == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    bookKeys.isEmpty() -> Text(tr("mail.address_no_book"))
                    else -> Box(contentAlignment = Alignment.TopStart) {
                        OutlinedButton(onClick = { menuOpen.value = true }, enabled = !saving.value) {
                            // No selection, or a key without a label, shows the select-book prompt
                            // instead.
                            Text(labels[selectedKey.value] ?: tr("contacts.exchange_select_book"))
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            bookKeys.forEach { key ->
                                DropdownMenuItem(
                                    text = { Text(labels.getValue(key)) },
                                    onClick = { selectedKey.value = key; menuOpen.value = false; dialogError.value = null }
                                )
                            }
                        }
                    }
                }
                // Enabled only after account books have loaded, so a device source chosen from the
                // preference cannot override an account book selection made afterwards.
                if (device != null && !deviceAccess.value) {
                    TextButton(
                        onClick = {
                            saving.value = true
                            dialogError.value = null
                            // checkDeviceAccess clears saving whether permission was granted,
                            // denied or the request failed.
                            scope.launch {
                                checkDeviceAccess(device, permissionDenied, deviceSources, selectedKey, preferredKey, deviceAccess, dialogError, saving)
                            }
                        },
                        enabled = !saving.value && books.value != null
                    ) { Text(tr("calendar.device_access")) }
                }
                dialogError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = (selectedBook != null || selectedDeviceSource != null) && !saving.value,
                onClick = {
                    saving.value = true
                    dialogError.value = null
                    // The device branch is checked first, so only a selected key matching no
                    // device source reaches the account book save; the dialog closes only after
                    // a successful save, a failure keeps it open with the message shown.
                    scope.launch {
                        addReaderContact(
                            selectedDeviceSource, device, selectedBook, address, permissionDenied, unavailable, accountChanged,
                            { saved -> onSaved(saved); onDismiss() }, dialogError, saving,
                        )
                    }
                }
            ) { Text(tr("subscription.save")) }
        },
        dismissButton = {
            TextButton(enabled = !saving.value, onClick = onDismiss) { Text(tr("subscription.cancel")) }
        }
    )
}

/**
 * Keeps only writable device sources that accept a mail contact. The selection is filled only when
 * it is still null, and only with the preferred key if it equals one of these sources' keys. For
 * example, with no matching account book and a preference equal to the device key of the first
 * source, that source becomes selected.
 */
internal suspend fun loadDeviceSources(
    deviceSources: MutableState<List<DeviceContactSource>>,
    selectedKey: MutableState<String?>,
    preferredKey: MutableState<String?>,
    device: DeviceAddressBook
) {
    deviceSources.value = device.writableSources().filter { it.acceptsMailContact() }
    if (selectedKey.value == null) {
        val preferred = preferredKey.value
        selectedKey.value = preferred?.takeIf { key ->
            deviceSources.value.any { deviceContactBookKey(it.key) == key }
        }
    }
}

/**
 * An address with a blank email is shown as plain text with no menu.
 */
@Composable
internal fun ReaderAddressLink(
    address: ReaderMailbox,
    onCompose: (ReaderMailbox) -> Unit,
    onAddContact: ((ReaderMailbox) -> Unit)?,
    displayText: String = address.label
) {
    if (address.email.isBlank()) {
        Text(displayText)
        return
    }
    // Keyed on address so a recycled link for another mailbox starts closed.
    val menuOpen = remember(address) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Text(
            displayText,
            color = MorgaAppearance.blue,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier
                .clickable { menuOpen.value = true }
                .padding(vertical = 2.dp)
        )
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(text = { Text(tr("mail.address_compose")) }, onClick = { menuOpen.value = false; onCompose(address) })
            // The add-contact entry appears only when a handler is supplied; both entries close
            // the menu before calling back.
            onAddContact?.let {
                DropdownMenuItem(text = { Text(tr("mail.address_add_contact")) }, onClick = { menuOpen.value = false; onAddContact(address) })
            }
        }
    }
}
