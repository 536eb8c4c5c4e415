package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import de.teltedex.caldavmail.domain.calendarPublicationSources
import de.teltedex.caldavmail.domain.publishExistingCalendar

/**
 * Publishes one calendar source into the [publication] prepared for it, as the sharing dialog's
 * publish does: the published calendar must keep the prepared id, and a device calendar's
 * publication is remembered for this account so the background sync keeps it current.
 */
internal suspend fun publish(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    id: String,
    controller: MorgaCloudController,
    name: String,
    deviceScoped: Boolean,
    publication: CalendarPublicationTarget?,
    onSharingChanged: () -> Unit,
    accountId: MutableState<String?>,
    hasPublication: MutableState<Boolean>,
) {
    val source = calendarPublicationSources(accounts, reader, store, gateway, includeDevice, setOf(id)).firstOrNull { it.id == id }
        ?: error("Kalenderquelle nicht verfügbar.")
    val published = controller.publishExistingCalendar(id, name, deviceScoped, source.separate, source::loadSnapshot)
    check(published.id == publication?.id)
    if (deviceScoped) calendarPublicationPreferences.set(requireNotNull(accountId.value), id, true)
    hasPublication.value = true
    onSharingChanged()
}
