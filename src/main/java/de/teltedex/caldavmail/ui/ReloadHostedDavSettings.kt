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
 * address books and calendars, a team calendar's from its team feed (read with the vault key, so a
 * locked device shows its id). [unlocked] says whether this device holds the vault key that the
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
    // Team calendar id to its collection's id; the names are in the team feeds, read without events.
    val teams = inventory.collections.mapNotNull { collection -> collection.teamCalendarId?.let { it to collection.id } }.toMap()
    val feeds = if (teams.isEmpty() || !controller.isVaultUnlocked(session)) emptyList() else controller.readTeamCalendars(teams.keys.toList())
    val names = defaultAddressBookRepository(userId).books().associate { it.id to it.name } +
        defaultCalendarEventStore().snapshot().calendars.associate { it.id to it.name } +
        feeds.mapNotNull { feed -> teams[feed.id]?.let { it to feed.name } }
    controller.requireCurrentAccount(session)
    unlocked.value = controller.isVaultUnlocked(session)
    settings.value = MorgaHostedDavSettingsSnapshot(inventory, access, names)
}
