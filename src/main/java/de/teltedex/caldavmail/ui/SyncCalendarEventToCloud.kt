package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailPreferences

/**
 * Whether a change in this calendar goes to the MOrga cloud too: the app's own calendars always,
 * a device calendar only once the user syncs it; CalDAV calendars have their server.
 */
internal fun syncCalendarEventToCloud(preferences: MailPreferences, option: AccountCalendarOption): Boolean =
    option.accountEmail == "@morga.local" ||
        option.accountEmail == "@device.local" && option.id in preferences.syncedDeviceCalendarIds
