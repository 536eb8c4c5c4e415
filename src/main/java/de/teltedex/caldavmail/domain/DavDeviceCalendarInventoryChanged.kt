/*
 * Signals that the device calendar changed while its full inventory was being read.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarInventoryChanged : IllegalStateException(
    "Der Gerätekalender wurde während der vollständigen Inhaltsaufnahme geändert.",
)
