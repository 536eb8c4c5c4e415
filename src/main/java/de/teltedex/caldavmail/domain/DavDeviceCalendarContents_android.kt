/*
 * Supplies the AndroidDavDeviceCalendarContents object as the default calendar contents
 * implementation.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarContents(): DavDeviceCalendarContents =
    AndroidDavDeviceCalendarContents
