/*
 * Shows the linked locations of one contact in a synchronized address book that has no source,
 * with a toggle per location plus direction, state and device-source availability text. One effect
 * loads the locations from the repository, and a second, keyed by the loaded link ids, reads the
 * device contact sources. Toggles and the retry button both go through saveAndSync, which checks
 * the signed-in account, applies the optional change and then synchronizes the address books. The
 * savingLocation flag disables the controls while a save runs, and clearing it restarts the load
 * effect so the list is reloaded.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.ContactLinkedLocation
import de.teltedex.caldavmail.domain.ContactSourceAvailability
import de.teltedex.caldavmail.domain.readDeviceContactSources
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * AVAILABLE maps to null, so no availability message is shown for that location.
 */
fun ContactSourceAvailability.messageKey(): String? = when (this) {
    ContactSourceAvailability.AVAILABLE -> null
    ContactSourceAvailability.OTHER_DEVICE -> "contacts.linked_source_other_device"
    ContactSourceAvailability.PERMISSION_REQUIRED -> "contacts.linked_source_permission"
    ContactSourceAvailability.UNAVAILABLE -> "contacts.linked_source_unavailable"
}

@Composable
fun ContactLinkedLocations(
    target: BookContact, cloud: MorgaCloudController, workspaceBusy: Boolean, onRefreshDeviceVariants: () -> Unit
) {
    // Any other book renders nothing at all.
    if (!target.selection.book.synchronized || target.selection.book.source != null) return
    val repository = target.selection.repository
    val bookId = target.selection.book.id
    val contactId = target.contact.id
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the device address book is looked up once per composition
    // lifetime; whether it is null decides if the refresh button appears and feeds the fallback
    // below.
    val deviceContactsAvailable = remember { defaultDeviceAddressBook() }
    // Keyed by repository, book and contact, so switching contact resets this state;
    // savingLocation below is not keyed and survives the switch.
    val links = remember(repository, bookId, contactId) { mutableStateOf<List<ContactLinkedLocation>>(emptyList()) }
    val allSources = remember(repository, bookId, contactId) { mutableStateOf<DeviceContactSources?>(null) }
    val savingLocation = remember { mutableStateOf(false) }
    val operationError = remember(repository, bookId, contactId) { mutableStateOf<String?>(null) }
    // Holds the message of the last failed load; null means the last load succeeded or none has
    // finished.
    val loading = remember(repository, bookId, contactId) { mutableStateOf<String?>(null) }
    // Bumped by the refresh button; each change restarts both effects.
    val deviceVariantRefresh = remember(repository, bookId, contactId) { mutableIntStateOf(0) }
    val changeRevision by addressBookRevision.collectAsState()
    val checkingDeviceSources = remember(repository, bookId, contactId) { mutableStateOf(false) }
    // With savingLocation.value as a key, a save going from true to false relaunches this effect
    // and reloads. While busy or saving nothing is loaded and the old links stay.
    LaunchedEffect(repository, bookId, contactId, workspaceBusy, savingLocation.value, changeRevision, deviceVariantRefresh.intValue) {
        if (!workspaceBusy && !savingLocation.value) try {
            links.value = repository.linkedContactLocations(bookId, contactId)
            loading.value = null
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a key change cancels the effect instead of showing an
            // error.
            throw error
        } catch (error: Exception) {
            loading.value = safeUiError(error)
        }
    }
    // Only link ids are used as the key, so flag changes such as included do not trigger a new
    // device-source read.
    val linkedRevision = links.value.map { it.link.id }
    LaunchedEffect(linkedRevision, changeRevision, deviceVariantRefresh.intValue) {
        checkingDeviceSources.value = true
        // Cleared first so stale availability messages disappear while reading.
        allSources.value = null
        try {
            // With no links the read is skipped and the result stays null.
            allSources.value = links.value.takeIf { it.isNotEmpty() }?.let { deviceContactsAvailable.readDeviceContactSources() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // On failure a fallback is built only from whether a device address book exists.
            allSources.value = DeviceContactSources(deviceContactsAvailable != null)
        } finally {
            checkingDeviceSources.value = false
        }
    }
    // Returns after all state is remembered, so the effects keep running even while nothing is
    // shown.
    if (links.value.isEmpty() && operationError.value == null && loading.value == null) return
    // A null change means the call only retries synchronization.
    fun saveAndSync(change: (suspend () -> Unit)? = null) {
        savingLocation.value = true
        operationError.value = null
        scope.launch {
            try {
                // Refuse to write if the signed-in account no longer owns this address book.
                val signedInUserId = cloud.loadSavedSession()?.userId
                // A missing session gives null, which fails this check unless the scope is also
                // null.
                if (signedInUserId != repository.scope) {
                    // error throws, so the change and the sync are skipped and the message ends up
                    // in operationError.
                    error(i18n.text("contacts.exchange_account_changed"))
                }
                change?.invoke()
                // Runs after the change; a failure in either one is reported the same way.
                cloud.synchronizeAddressBooks(repository)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                operationError.value = safeUiError(error)
            } finally {
                // Resetting here re-enables the controls and, through the load effect key, reloads
                // the links.
                savingLocation.value = false
            }
        }
    }
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(i18n.text("contacts.linked_locations"), style = MaterialTheme.typography.labelLarge)
        loading.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Shown when loading failed or a device address book exists.
        if ((loading.value != null || deviceContactsAvailable != null)) {
            TextButton(
                enabled = !workspaceBusy && !savingLocation.value && !checkingDeviceSources.value,
                onClick = {
                    deviceVariantRefresh.intValue += 1
                    onRefreshDeviceVariants()
                }) {
                Text(i18n.text("contacts.refresh"))
            }
        }
        // Each row is disabled while busy, after a load error, while saving, or when the location
        // is conflicted or pending or the contact itself has a conflict.
        links.value.forEach { location ->
            val locationEnabled = !workspaceBusy && loading.value == null && !location.conflicted && !location.pending &&
                !target.contact.conflict && !savingLocation.value
            // An included but conflicted location is shown unchecked.
            val isPrimaryLocation = location.included && !location.conflicted
            // The toggleable modifier handles clicks; the Checkbox has onCheckedChange null, so it
            // only mirrors the state.
            ListItem(
                headlineContent = { Text(location.displayLabel) },
                modifier = Modifier
                    .toggleable(value = isPrimaryLocation, enabled = locationEnabled, role = Role.Checkbox) { included ->
                        saveAndSync { contactLinkedLocationChange(repository, location, contactId, included, i18n) }
                    },
                supportingContent = {
                    Column {
                        val direction = if (location.link.bidirectional) {
                            i18n.text("contacts.linked_location_bidirectional")
                        } else {
                            i18n.text("contacts.linked_source_import_only")
                        }
                        Text(direction)
                        // Order matters: a conflicted location that is also pending shows as
                        // conflict, and an included location with an empty confirmed set shows as
                        // unassigned rather than included.
                        val state = when {
                            location.conflicted -> i18n.text("contacts.linked_location_conflict")
                            location.pending -> i18n.text("contacts.linked_location_pending")
                            location.included && location.confirmed.isEmpty() -> i18n.text("contacts.linked_location_unassigned")
                            location.included -> i18n.text("contacts.linked_location_included")
                            location.confirmed.isEmpty() -> i18n.text("contacts.linked_location_skipped")
                            else -> i18n.text("contacts.linked_location_excluded")
                        }
                        Text(state, color = if (location.conflicted) MaterialTheme.colorScheme.error else LocalContentColor.current)
                        // Nothing is shown while sources are null (still reading or no links) or
                        // when the location is available.
                        allSources.value?.availability(location.link)?.messageKey()?.let { key ->
                            Text(i18n.text(key))
                        }
                    }
                },
                leadingContent = { Checkbox(checked = isPrimaryLocation, onCheckedChange = null, enabled = locationEnabled) }
            )
        }
        // Retry calls saveAndSync with no change, so it only signs-check and synchronizes.
        if (links.value.any { it.syncPending }) {
            Text(
                i18n.text("contacts.linked_location_sync_pending"),
                modifier = Modifier,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                enabled = !savingLocation.value && !workspaceBusy,
                onClick = { saveAndSync() }
            ) { Text(i18n.text("common.retry_sync")) }
        }
        // Cleared at the start of each save, so only the latest failure is shown.
        operationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
