/*
 * Runs the hosted DAV sync steps in order inside one suspend call, so each step finishes before
 * the next one starts.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore

// Synchronizes calendar events and address books, prepares the owned inventory, then reloads the settings.
internal suspend fun syncHostedDavEventsAndBooks(
    userId: String,
    controller: MorgaCloudController,
    unlocked: MutableState<Boolean>,
    settings: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // Both stores are created once and shared by the two synchronize calls and
    // prepareOwnedInventory below, so every step works on the same instances.
    val calendarStore = defaultCalendarEventStore()
    val addressBookRepository = defaultAddressBookRepository(userId)
    controller.synchronizeCalendarEvents(calendarStore, true)
    controller.synchronizeAddressBooks(addressBookRepository)
    controller.prepareOwnedInventory(calendarStore, addressBookRepository)
    // If any earlier step throws, this reload is skipped.
    reloadHostedDavSettings(controller, userId, unlocked, settings)
}
