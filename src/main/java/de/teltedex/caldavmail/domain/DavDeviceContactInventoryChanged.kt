/*
 * Thrown when the device address book changes during a full content read.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactInventoryChanged : IllegalStateException(
    "Das Geräteadressbuch wurde während der vollständigen Inhaltsaufnahme geändert.",
)
