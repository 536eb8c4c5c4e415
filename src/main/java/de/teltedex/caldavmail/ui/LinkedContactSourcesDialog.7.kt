/*
 * Provides the link step of a dialog for linking device contact sources, plus a dismiss guard and
 * a header. linkSource syncs the target, then checks the chosen source against the loaded device
 * sources and the known remote origins. It then creates the link through the target's repository
 * and hands off to runSourceImport. The dismiss guard and linkSource both work on MutableState
 * values shared with the dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.linkKey

// Links a selected device contact source to the target address book and then runs the first import.
// Fails if the source is gone or its CardDAV collection is already linked.
internal suspend fun linkSource(
    target: BookSelection,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources?>,
    remoteOrigins: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    busySelection: MutableState<Boolean>,
    deviceBook: DeviceAddressBook?,
    status: MutableState<String?>,
    deviceSource: DeviceContactSource,
) {
    sync(cloud, target, i18n)
    val loadedSources = deviceSources.value ?: throw ContactSourceUnavailable()
    val sourceAccount = loadedSources.deviceKey ?: throw ContactSourceUnavailable()
    // The source is looked up again by key in the current list instead of trusting the passed
    // deviceSource, so a source removed since selection throws ContactSourceUnavailable.
    val currentSource = loadedSources.sources.firstOrNull { it.key == deviceSource.key }
        ?: throw ContactSourceUnavailable()
    val device = currentSource.linkKey(sourceAccount)
    val repository = target.repository
    val remoteOrigin = repository.contactCardDavOrigin(sourceAccount, device)
    // When contactCardDavOrigin returns null, this matches only an existing origin whose
    // collection is also null.
    val duplicate = remoteOrigins.value.firstOrNull { it.collection == remoteOrigin?.collection }
    if (duplicate != null) throw DuplicateContactSync(duplicate.label)
    // A blank source label falls back to the localized phone-storage text; bidirectional is read
    // once, at creation.
    val link = repository.createContactSourceLink(
        bookId = target.book.id,
        deviceKey = sourceAccount,
        sourceKey = device,
        label = currentSource.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional = bidirectional.value,
    )
    // busySelection is cleared only after the link exists; if any earlier step throws, it keeps
    // its value.
    busySelection.value = false
    runSourceImport(deviceBook, target, i18n, cloud, status, link, currentSource)
}

// The dialog can only be dismissed while no operation is running.
private fun linkedContactSourcesDialogDismissRequest(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) {
        onDismiss()
    }
}

/**
 * Shows only the name of the target book.
 */
@Composable
private fun LinkedSourceHeader(target: BookSelection) {
    Text(target.book.name)
}
