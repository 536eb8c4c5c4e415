/*
 * Decides whether a calendar collection maps to a native device calendar that can be proven live.
 * It returns NotManaged when the source type differs or the containers are unsupported. It returns
 * Unverified when the key, address, binding, validation, permission or inspection checks fail.
 * Otherwise it returns Verified with a display name and an account label.
 */
@file:JvmName("DavDeviceCalendarLocalLinkKt")

package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

suspend fun resolveDavDeviceCalendarLocalLink(
    calendar: CalendarCollection,
    accounts: List<AccountDraft>,
    bindings: List<DavDeviceBinding>,
    containers: DavDeviceContainers
): DavDeviceCalendarLocalLink {
    if (calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE || !containers.supported) {
        return DavDeviceCalendarLocalLink.NotManaged
    }
    val device = containers.deviceKey
        ?: return DavDeviceCalendarLocalLink.Unverified
    val address = deviceCalendarAddress(calendar.url)
        ?: return DavDeviceCalendarLocalLink.Unverified
    // The container key must equal "android:" followed by the device parsed from the calendar URL,
    // or the address belongs to another device.
    if (device != "android:" + address.device) {
        return DavDeviceCalendarLocalLink.Unverified
    }
    val calendarId = address.calendarId
    // Exactly one binding must match, so zero or several candidates both give Unverified.
    val binding = bindings.filter { candidate ->
        candidate.source.deviceKey == device &&
            candidate.source.kind == DavDeviceKind.CALENDAR &&
            candidate.provider?.let { provider ->
                provider.calendarId == calendarId &&
                    provider.accountType == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE &&
                    provider.accountName == candidate.nativeAccountName
            } == true
    }.singleOrNull() ?: return DavDeviceCalendarLocalLink.Unverified
    try {
        binding.validate()
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) return DavDeviceCalendarLocalLink.Unverified
        val live = containers.inspect(binding)
        if (!live.ready || live.provider != binding.provider) return DavDeviceCalendarLocalLink.Unverified
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return DavDeviceCalendarLocalLink.Unverified
    }
    val account = accounts.singleOrNull { draft ->
        accountKey(draft) == calendarConnectionSource(binding).accountKey
    }
    // Falls back to the calendar's own display name when there is no single account, no single
    // collection with the bound id, or only a blank name.
    val localName = account?.calendarCollections?.singleOrNull { collection ->
        collection.url == binding.source.collectionId
    }?.displayName?.takeIf { it.isNotBlank() } ?: calendar.displayName
    return DavDeviceCalendarLocalLink.Verified(
        binding,
        localName,
        account?.calDavAccountLabel()
    )
}
