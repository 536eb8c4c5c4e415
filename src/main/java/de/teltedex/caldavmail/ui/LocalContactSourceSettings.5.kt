/*
 * Works out which writable address books a contact source may migrate into, and rechecks that
 * choice before a migration runs. verifyMigrationTarget checks the account first. It then requires
 * the target to still appear in migrationTargets. For a source without a direct book that has an
 * external account, it rejects a target whose CardDAV collection already matches that source's
 * recorded origin or its hidden mirror.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.vaultCardDavIdentity

// Writable address books a contact source may migrate to; a direct source excludes
// itself and any book that points at the same CardDAV identity.
internal fun migrationTargets(
    allBooks: List<BookSelection>,
    source: ContactSourceChoice,
): List<BookSelection> =
    allBooks.filter { target ->
        if (!target.book.writable || target.book.id == "collected-mail-addresses") {
            // Read-only books and the collected-mail-addresses book are excluded for every source.
            return@filter false
        }
        // A source without a direct book accepts every remaining book.
        val original = source.direct ?: return@filter true
        original.key != target.key &&
            original.book.source?.vaultCardDavIdentity() !=
            target.book.source?.vaultCardDavIdentity()
    }
internal suspend fun verifyMigrationTarget(
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook?,
    source: ContactSourceChoice,
    target: BookSelection,
) {
    checkAccount(cloud, target)
    // Recomputing the list makes a target that disappeared or stopped qualifying since selection
    // fail with this message key.
    check(target in migrationTargets(allBooks, source)) { "contacts.migration_target_changed" }
    val connection = target.book.source ?: return
    // Only sources without a direct book and with an external account go on to the duplicate
    // check.
    if (source.direct != null || !source.source.hasExternalAccount) return

    val collection = connection.url.cardDavCollectionIdentity()
    // The list covers every book's repository, the default one, and the saved session user's
    // default when present; distinct drops repeats.
    val repositories = (
        allBooks.map { it.repository } +
            listOf(
                defaultAddressBookRepository(),
                cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository),
            ).filterNotNull()
    ).distinct()
    val knownOrigin = repositories.any { repository ->
        repository
            .contactCardDavOrigin(source.deviceKey, source.key)
            ?.collection == collection
    }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    val mirror = device?.contactMirrors(
        listOf(source.source),
        repositories,
        hidden,
    )?.firstOrNull()
    val hiddenTarget = mirror?.hiddenTarget(hidden)
    val knownMirror = hiddenTarget != null && hiddenTarget.url.cardDavCollectionIdentity() == collection
    // Either match means the target collection is already tied to this source.
    if (knownOrigin || knownMirror) {
        throw DuplicateContactSync(target.book.name)
    }
}
