/*
 * Decides how a chosen contact source moves to a target book. After verifying the target, it
 * either sets the migration choice directly or, for an external-account source with no stored
 * CardDAV origin, offers candidate origins together with the choice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.hasExternalAccount

internal suspend fun applySourceChoice(
    source: ContactSourceChoice,
    target: BookSelection,
    cloud: MorgaCloudController,
    directChoices: List<ContactSourceChoice>,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook,
    migration: MutableState<MigrationChoice?>,
    migrationOrigin: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>,
) {
    // If this check throws, neither state is written.
    verifyMigrationTarget(allBooks, cloud, device, source, target)
    val assignment = sourceAssignment(allBooks, source)
    val choice = MigrationChoice(source, target, assignment)
    // Direct sources and sources without an external account skip the origin lookup.
    if (source.direct != null || !source.source.hasExternalAccount) {
        migration.value = choice
        return
    }
    // Falls back to the target book's repository when the cloud returns none.
    val account = cloud.contactOriginsRepository() ?: target.repository
    val existing = account.contactCardDavOrigin(source.deviceKey, source.key)
    if (existing != null) {
        migration.value = choice
        return
    }
    // No stored origin yet: offer the known CardDAV collections to pick one from.
    val origins = (
        account.directCardDavOrigins() + directChoices.map { item ->
            val bookSource = requireNotNull(item.direct).book.source
            ContactCardDavOrigin(
                cardDavCollectionIdentity(requireNotNull(bookSource).url),
                item.direct.book.name,
            )
        }
        ).distinctBy { it.collection }
    migrationOrigin.value = choice to origins
}
