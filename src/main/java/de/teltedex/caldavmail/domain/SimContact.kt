/*
 * Pairs a SIM entry's name and phone with its device contact.
 */
package de.teltedex.caldavmail.domain

internal data class SimContact(
    val name: String,
    val phone: String,
    val contact: DeviceAddressContact,
)
