/*
 * Describes one contact source by key and label, with create and SIM flags.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactSource(
    val key: String,
    val label: String,
    val canCreate: Boolean = true,
    val isSim: Boolean = false
)
