/*
 * Supplies the Android implementation as the default calendar configuration.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarConfiguration(): DavDeviceCalendarConfiguration =
    AndroidDavDeviceCalendarConfiguration
