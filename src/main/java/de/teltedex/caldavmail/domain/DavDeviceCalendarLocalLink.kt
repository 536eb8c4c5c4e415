package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarLocalLink {
    data object NotManaged : DavDeviceCalendarLocalLink

    // Calendar belongs to the device account but CalDAV-Mail cannot prove the
    // current native collection mapping.
    data object Unverified : DavDeviceCalendarLocalLink

    /**
     * The resolver builds this after exactly one binding matched and passed the live check.
     */
    class Verified(
        val binding: DavDeviceBinding,
        val calendarName: String,
        val accountName: String?
    ) : DavDeviceCalendarLocalLink
}
