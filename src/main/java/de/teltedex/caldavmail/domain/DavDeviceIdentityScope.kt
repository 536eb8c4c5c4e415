package de.teltedex.caldavmail.domain

import java.net.URI

/**
 * Who keeps the DAV side of a device calendar: a calendar Google serves over CalDAV is managed by
 * Google, so the activation dialog warns that its events also land in the device's calendar.
 */
enum class DavDeviceIdentityScope { DAV, MANAGED_GOOGLE }

/** The scope follows the host of the confirmed principal. */
val DavDeviceCalendarIdentity.scope: DavDeviceIdentityScope
    get() = if (runCatching { URI(principal.principalUrl).host.orEmpty() }.getOrDefault("")
            .let { it == "apidata.googleusercontent.com" || it.endsWith(".google.com") }
    ) DavDeviceIdentityScope.MANAGED_GOOGLE else DavDeviceIdentityScope.DAV
