/*
 * An IllegalStateException carrying the fixed message key contacts.device_bridge_unconfirmed.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactRepositoryUnconfirmed :
    IllegalStateException("contacts.device_bridge_unconfirmed")
