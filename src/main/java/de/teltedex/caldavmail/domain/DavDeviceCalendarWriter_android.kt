/*
 * Supplies the default calendar writer by returning AndroidDavDeviceCalendarWriter.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarWriter(): DavDeviceCalendarWriter = AndroidDavDeviceCalendarWriter
