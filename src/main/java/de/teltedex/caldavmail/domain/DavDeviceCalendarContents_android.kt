package de.teltedex.caldavmail.domain

/**
 * On Android every call returns the same AndroidDavDeviceCalendarContents.
 */
actual fun defaultDavDeviceCalendarContents(): DavDeviceCalendarContents =
    AndroidDavDeviceCalendarContents
