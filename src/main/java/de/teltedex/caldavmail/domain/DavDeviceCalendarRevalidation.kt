package de.teltedex.caldavmail.domain

/**
 * Wraps revalidate in a suspend lambda so callers can run the check later.
 */
internal fun DavDeviceCalendarIdentity.revalidation(): suspend () -> Unit = { revalidate() }
