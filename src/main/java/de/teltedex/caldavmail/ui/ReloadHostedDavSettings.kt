package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore

/**
 * Reads the hosted-DAV settings of [userId] afresh: which collections the cloud knows (the owned
 * inventory) and the DAV logins with their scopes. The cloud sees no collection's name (its
 * records are ciphertext), so [MorgaHostedDavSettingsSnapshot.names] comes from this device's
 * address books and calendars. [unlocked] says whether this device holds the vault key that the
 * DAV sync needs. An account switched meanwhile fails rather than showing the other account's.
 */
internal suspend fun reloadHostedDavSettings(
    controller: MorgaCloudController,
    userId: String,
    unlocked: MutableState<Boolean>,
    settings: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    val session = controller.loadFreshSession()?.takeIf { it.userId == userId } ?: throw CloudSignInRequired()
    val inventory = controller.service.ownedInventory(session)
    val access = controller.hostedDavAccess().access()
    val names = defaultAddressBookRepository(userId).books().associate { it.id to it.name } +
        defaultCalendarEventStore().snapshot().calendars.associate { it.id to it.name }
    controller.requireCurrentAccount(session)
    unlocked.value = controller.isVaultUnlocked(session)
    settings.value = MorgaHostedDavSettingsSnapshot(inventory, access, names)
}
