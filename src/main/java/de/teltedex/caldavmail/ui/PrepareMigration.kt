package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.hasExternalAccount

/**
 * Checks a chosen migration and opens its confirmation. A device source of another account whose
 * CardDAV collection is not known yet asks for it first: migrating it into that same collection
 * would sync the contacts twice.
 */
internal suspend fun prepareMigration(
    source: ContactSourceChoice,
    target: BookSelection,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>,
    migrationOrigin: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>,
) {
    verifyMigrationTarget(allBooks, cloud, device, source, target)
    val choice = MigrationChoice(source, target, sourceAssignment(allBooks, source))
    val origins = migrationOriginRepository(cloud, target)
    if (source.direct != null || !source.source.hasExternalAccount ||
        origins.contactCardDavOrigin(source.deviceKey, source.key) != null
    ) {
        migration.value = choice
        return
    }
    val direct = directChoices.mapNotNull { it.direct }.mapNotNull { book ->
        book.book.source?.let { ContactCardDavOrigin(cardDavCollectionIdentity(it.url), book.book.name) }
    }
    migrationOrigin.value = choice to (origins.directCardDavOrigins() + direct).distinctBy { it.collection }
}

/** Records the CardDAV collection the user named for [pending]'s source, then checks the migration again. */
internal suspend fun prepareOriginMigration(
    pending: MigrationChoice,
    cloud: MorgaCloudController,
    collection: String,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>,
) {
    val source = pending.source
    val origins = migrationOriginRepository(cloud, pending.target)
    origins.assignContactCardDavOrigin(source.deviceKey, source.key, source.source.label, collection)
    cloud.syncContactOriginsIfUnlocked(origins)
    verifyMigrationTarget(allBooks, cloud, device, source, pending.target)
    migration.value = pending
}

// A local book keeps its origins in the account's origin repository, as linking does.
private suspend fun migrationOriginRepository(cloud: MorgaCloudController, target: BookSelection) =
    (if (target.repository.scope == "local") cloud.contactOriginsRepository() else null) ?: target.repository

/** Unlinks [assignment] if it is still the one [choice]'s source has. */
internal suspend fun removeSourceAssignment(
    choice: ContactSourceChoice,
    assignment: SourceAssignment,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
) {
    check(sourceAssignment(allBooks, choice) == assignment) { "contacts.migration_source_changed" }
    unlink(cloud, assignment)
}

/** The grant button's action: asks for contacts access; the reload that follows reads the sources. */
internal fun deviceSyncAction(device: DeviceAddressBook): suspend () -> Unit = { device.requestLinkedReadPermission() }
