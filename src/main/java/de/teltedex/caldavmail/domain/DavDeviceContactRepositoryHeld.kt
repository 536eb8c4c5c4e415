/*
 * IllegalStateException subtype whose message is the device-bridge pending key.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactRepositoryHeld :
    IllegalStateException("contacts.device_bridge_pending")
