/*
 * Records a book's CardDAV origin for a chosen migration, syncs the contact origins, verifies the
 * target, and only then publishes the choice into Compose state, so a throw in any earlier step
 * leaves the migration state unset.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController

suspend fun runMigration(
    choice: MigrationChoice,
    controller: MorgaCloudController,
    collection: String,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook,
    migration: MutableState<MigrationChoice?>,
) {
    val (source, target) = choice
    checkAccount(controller, target)
    val origins = controller.contactOriginsRepository()
    // When the controller returns no origins repository, the target's own repository receives the
    // assignment.
    val originsInStore = origins ?: target.repository
    originsInStore.assignContactCardDavOrigin(
        source.deviceKey,
        source.key,
        source.source.label,
        collection,
    )
    controller.syncContactOriginsIfUnlocked(originsInStore)
    verifyMigrationTarget(allBooks, controller, device, source, target)
    migration.value = choice
}
