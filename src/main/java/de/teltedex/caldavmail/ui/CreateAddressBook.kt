/*
 * Prepares creating an address book for a source. With a cloud controller, it checks the CardDAV
 * connection and loads the unclassified contact links, then either calls onCreate with the trimmed
 * name or parks the source in pendingSource. Failures become a contact sync error, and busy is
 * reset in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import java.util.concurrent.CancellationException

internal suspend fun createAddressBook(
    cloud: MorgaCloudController?,
    source: AddressBookSource,
    onCreate: (String, AddressBookSource) -> Unit,
    i18n: MorgaI18n,
    unclassified: MutableState<List<ContactSourceLink>>,
    name: MutableState<String>,
    pendingSource: MutableState<AddressBookSource?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // With no cloud controller, contacts is null, so the connection check is skipped and the
        // list stays empty, which lets creation go ahead directly.
        val contacts = cloud?.contactOriginsRepository()
        val calDavRepo = defaultAddressBookRepository()
        val existing = calDavRepo.findCardDavConnection(source)
        contacts?.checkCardDavConnection(source, existing?.id)
        unclassified.value = contacts?.unclassifiedContactSourceLinks().orEmpty()
        // Unclassified contact links must be resolved before the book is created.
        if (unclassified.value.isEmpty()) {
            onCreate(name.value.trim(), source)
        } else {
            pendingSource.value = source
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        error.value = contactSyncError(e, i18n)
    } finally {
        busy.value = false
    }
}
