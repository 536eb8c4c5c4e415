/*
 * Migrates the contacts of one linked source into a chosen address book. The source is either a
 * directly linked CardDAV book or a source on the device provider. The work runs as the block
 * passed to `perform`, together with the scope and the busy, error and status states. The code
 * reads the source contacts, and where the previous link already maps a contact to a card, it uses
 * that card instead. It then hands the cards to `migrateContactSource` along with backup,
 * verification, sync and cleanup callbacks. Cleanup detaches the old link, removes local copies
 * and counts previously linked contacts it could not remove; that count picks the final status
 * text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactMoveSnapshot
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.containsTransferFields
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkedDeviceFields
import de.teltedex.caldavmail.domain.migrateContactSource
import de.teltedex.caldavmail.domain.sourceContactKey
import kotlinx.coroutines.CoroutineScope

// Moves the contacts of a linked source into the chosen address book.
internal fun migrate(
    device: DeviceAddressBook?,
    i18n: MorgaI18n,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    files: ExchangeFiles,
    migration: MutableState<MigrationChoice?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
    choice: MigrationChoice
) {
    perform(
        scope,
        busy,
        error,
        status,
        i18n,
        device,
        books,
        assignments,
        sources
    ) {
        // Positional destructuring, so the order source, target, previous follows the components
        // of MigrationChoice.
        val (
            source,
            target,
            previous
        ) = choice
        // Local removal applies to direct CardDAV sources and to sources without an external
        // account; it decides whether device contacts are deleted and whether the previous link is
        // detached.
        val removeLocally = source.direct != null ||
            !source.source.hasExternalAccount
        // When the previous link already points at this target, removePrevious deletes nothing and
        // returns 0.
        val sameTarget = previous?.target?.key == target.key
        // A blank label falls back to the localized phone storage name; the label also becomes the
        // backup file name.
        val label = source.source.label.ifBlank {
            i18n.text("contacts.phone_storage")
        }

        // Each call rechecks the target, the previous target's account and that the source's
        // assignment still equals the one recorded in the choice. A mismatch throws with the key
        // as message.
        suspend fun verify() {
            verifyMigrationTarget(
                allBooks,
                cloud,
                device,
                source,
                target
            )
            previous?.target?.let { assigned ->
                checkAccount(cloud, assigned)
            }
            check(sourceAssignment(allBooks, source) == previous) {
                "contacts.migration_source_changed"
            }
        }

        verify()
        // The previous target is synced only when its book is synchronized, and verify runs again
        // afterwards so an assignment changed by that sync aborts before mappings are read.
        previous?.target
            ?.takeIf { it.book.synchronized }
            ?.let {
                syncTarget(cloud, it)
            }
        verify()

        val previousRepo = previous?.target?.repository
        val previousBook = previous?.target?.book
        // Confirmed and included mappings of the previous link, keyed by source contact
        val mappings = if (previous == null) {
            emptyMap()
        } else {
            previous.target.repository
                .contactSourceMappings(previous.link)
                .filter { it.confirmed && it.included }
                .associateBy { it.sourceContactKey }
        }
        // Previous target contacts keyed by id; empty when there is no previous link, so every
        // lookup then misses.
        val previousContacts = previous?.let {
            it.target.repository.contacts(it.target.book.id)
                .associateBy { contact -> contact.id }
        } ?: emptyMap()
        // Transfer records of the previous book, looked up by contact id when removing migrated
        // contacts.
        val previousRecords = previous?.let {
            it.target.repository.transferRecords(it.target.book.id)
        } ?: emptyMap()

        // Resolves a source id through the link's key to a confirmed, included mapping and then to
        // its contact. Returns null when there is no link or mapping, the contact is missing, or
        // the contact is in conflict.
        fun linkedContact(sourceId: String): AddressBookContact? {
            val link = previous?.link ?: return null
            val mapping = mappings[
                link.sourceContactKey(sourceId)
            ] ?: return null
            return previousContacts[mapping.contactId]
                ?.takeUnless(AddressBookContact::conflict)
        }

        // An already linked card replaces the source card, but only if it holds the source card's
        // transfer fields. For SIM sources, matching non-null linked device fields are enough.
        // Because && binds tighter than ||, the SIM condition is one alternative.
        fun importCard(
            sourceId: String,
            card: VCardDocument
        ): VCardDocument {
            val existing = linkedContact(sourceId)?.card
            if (existing != null) {
                check(
                    containsTransferFields(existing, card) ||
                        source.source.isSim &&
                        linkedDeviceFields(existing, true) ==
                        linkedDeviceFields(card, true) &&
                        linkedDeviceFields(card, true) != null
                ) { "contacts.migration_incomplete" }
                return existing
            }
            return card
        }

        // Runs only when removing locally with a previous link: it removes the link, syncs a
        // synchronized book and then requires the removal to be confirmed. Each false result
        // aborts as a changed source.
        suspend fun detach() {
            if (!removeLocally || previous == null) return
            check(
                previous.target.repository.removeContactSourceLink(
                    previous.link
                )
            ) {
                "contacts.migration_source_changed"
            }
            if (previous.target.book.synchronized) {
                syncTarget(cloud, previous.target)
            }
            check(
                previous.target.repository
                    .contactSourceRemovalConfirmed(previous.link)
            ) {
                "contacts.migration_source_changed"
            }
        }

        // Returns how many previously linked contacts stay in the previous book; different source
        // ids mapping to one contact count once through distinctBy.
        suspend fun removePrevious(
            sourceIds: List<String>,
            remainingIds: List<String> = emptyList()
        ): Int {
            if (sameTarget ||
                previousRepo == null || previousBook == null
            ) return 0
            val contacts = sourceIds
                .mapNotNull(::linkedContact)
                .distinctBy(AddressBookContact::id)
            // Contacts still linked from remainingIds are kept and counted; the calls below pass
            // no ids, so the default empty list applies.
            val remaining = remainingIds
                .mapNotNull { linkedContact(it)?.id }
                .toSet()
            var retained = 0
            contacts.forEach { contact ->
                if (contact.id in remaining) {
                    retained++
                } else {
                    val record = previousRecords[contact.id]
                    // A missing transfer record or a failed removal counts as retained. For
                    // example, three linked contacts where one has no record give 1, which shows
                    // the retained message with count 1.
                    if (record == null ||
                        !previousRepo.removeTransferred(
                            previousBook,
                            record
                        )
                    ) retained++
                }
            }
            if (previousBook.synchronized) {
                // previousBook is non-null only when previous is, so requireNotNull cannot fail
                // here.
                syncTarget(cloud, requireNotNull(previous).target)
            }
            return retained
        }
        // Passed as the sync callback: it checks the target account, refreshes a book that has a
        // source and syncs a synchronized book.
        suspend fun synchronizeMigrationTarget() {
            checkAccount(cloud, target)
            if (target.book.source != null) {
                target.repository.refresh(target.book)
            }
            if (target.book.synchronized) {
                syncTarget(cloud, target)
            }
        }

        val migrationResult = when {
            source.direct != null -> {
                val directSource = source.direct
                checkAccount(cloud, directSource)
                // Migration from a direct book is refused while it is still synchronized or syncs
                // on sign-in.
                check(
                    !directSource.book.synchronized &&
                        !directSource.book.syncOnSignIn
                ) { "contacts.linked_carddav_disable_server" }
                // The contacts read after the refresh are the snapshot that the verification
                // callback compares against, so any change in between aborts.
                directSource.repository.refresh(directSource.book)
                val directContacts = directSource.repository
                    .contacts(directSource.book.id)
                check(directContacts.none(AddressBookContact::conflict)) {
                    "contacts.migration_source_changed"
                }
                // Arguments in order: target repository and book, source cards for the backup,
                // backup writer, verification, target sync, cleanup and the cards to import.
                migrateContactSource(
                    target.repository,
                    target.book,
                    directContacts.map(AddressBookContact::card),
                    { bytes -> backup(files, label, bytes) },
                    {
                        verify()
                        check(
                            directSource.repository
                                .contacts(directSource.book.id) == directContacts
                        ) {
                            "contacts.migration_source_changed"
                        }
                    },
                    ::synchronizeMigrationTarget,
                    {
                        detach()
                        // The moved book's connection goes (its server keeps the cards) unless
                        // its contacts changed since they were read.
                        check(
                            directSource.repository.removeCardDavConnection(directSource.book, directContacts)
                        ) { "contacts.migration_source_changed" }
                        // The cleanup lambda's value is the retained count from removePrevious,
                        // keyed by the direct contacts' ids.
                        removePrevious(
                            directContacts.map(AddressBookContact::id)
                        )
                    },
                    directContacts.map { contact ->
                        importCard(
                            contact.id,
                            contact.card
                        )
                    }
                )
            }
            else -> {
                // Without a device provider, a device source cannot be read and the migration
                // stops as unavailable.
                val provider = device ?: throw ContactSourceUnavailable()

                suspend fun verifyDevice() {
                    verify()
                    // Besides verify, the provider must still have the same device key and the
                    // source must still be available.
                    if (provider.linkDeviceKey() != source.deviceKey ||
                        !provider.isLinkedSourceAvailable(source.source)
                    ) throw ContactSourceUnavailable()
                }

                // The device contacts read here are compared again in the verification callback.
                verifyDevice()
                val contacts = provider.linkedSourceContacts(
                    source.source
                )
                if (removeLocally) {
                    // Write permission is requested only when contacts will be deleted; a refusal
                    // throws through error with the permission key.
                    if (!provider.requestTransferWritePermission()) {
                        error("contacts.android_permission")
                    }
                }
                val deviceSnapshots = buildList {
                    for (contact in contacts) {
                        // A move snapshot is prepared only for local removal, and a null result
                        // aborts; otherwise the snapshot wraps the linked card alone.
                        val snapshot = if (removeLocally) {
                            provider.prepareContactMove(contact)
                                ?: throw ContactSourceUnavailable()
                        } else {
                            DeviceContactMoveSnapshot(
                                provider.linkedCard(contact)
                            )
                        }
                        add(snapshot)
                    }
                }
                migrateContactSource(
                    target.repository,
                    target.book,
                    deviceSnapshots.map(
                        DeviceContactMoveSnapshot::card
                    ),
                    { bytes -> backup(files, label, bytes) },
                    {
                        verifyDevice()
                        check(
                            provider.linkedSourceContacts(source.source) == contacts
                        ) {
                            "contacts.migration_source_changed"
                        }
                    },
                    ::synchronizeMigrationTarget,
                    {
                        // Removal is prepared for each contact with its own snapshot before the
                        // link is detached, and the deletion comes only after detaching.
                        if (removeLocally) {
                            contacts.zip(deviceSnapshots).forEach { (contact, snapshot) ->
                                provider.prepareContactRemoval(
                                    contact,
                                    snapshot
                                )
                            }
                        }
                        detach()
                        if (removeLocally) {
                            contacts.forEach { contact ->
                                provider.deleteContact(contact)
                            }
                        }
                        // Lookup keys serve as source ids here, the same ids importCard uses
                        // below, so mappings match for both steps.
                        removePrevious(
                            contacts.map(
                                DeviceAddressContact::lookupKey
                            )
                        )
                    },
                    deviceSnapshots.mapIndexed { index, snapshot ->
                        importCard(
                            contacts[index].lookupKey,
                            snapshot.card
                        )
                    }
                )
            }
        }

        // The pending choice is cleared after the block finishes. A null result leaves the status
        // untouched, 0 shows the done text and any other count shows the retained text.
        migration.value = null
        if (migrationResult != null) {
            status.value = if (migrationResult == 0) {
                i18n.text("contacts.migration_done")
            } else {
                i18n.text(
                    "contacts.migration_retained",
                    mapOf("count" to migrationResult.toString())
                )
            }
        }
    }
}

/**
 * Returns the result of files.write. Every character other than letters, digits, space, dot,
 * underscore or hyphen becomes an underscore, so the label "Work/Home" is written as
 * "Work_Home.vcf".
 */
internal suspend fun backup(
    files: ExchangeFiles,
    label: String,
    bytes: ByteArray
): Boolean = files.write(
    ExchangeFileType.VCARD,
    "${label.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_")}.vcf",
    bytes
)
