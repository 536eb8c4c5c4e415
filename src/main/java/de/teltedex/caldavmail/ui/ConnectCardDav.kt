/*
 * Creates a CardDAV address book through the default repository, signals a vault sync, syncs
 * contact origins when the cloud supplies an origins repository, then refreshes the new book.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.vaultSyncRequests

/** Legt eine neue CardDAV-Verbindung an und lädt das Adressbuch anschließend neu. */
internal suspend fun connectCardDav(
    name: String,
    source: AddressBookSource?,
    cloud: MorgaCloudController,
) {
    val repository = defaultAddressBookRepository()
    val accountRepository = cloud.contactOriginsRepository()
    // A null source fails here with IllegalArgumentException, before anything is connected.
    val book = repository.connectCardDav(name, requireNotNull(source), accountRepository)
    vaultSyncRequests.tryEmit(Unit)
    accountRepository?.let { cloud.syncContactOriginsIfUnlocked(it) }
    repository.refresh(book)
}
