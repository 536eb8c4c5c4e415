/*
 * Holds one contact-book row: its key, optional version, writability (default true), and optional
 * SIM contact and snapshot.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactBookRow(
    val key: String,
    val version: Long? = null,
    val writable: Boolean = true,
    val simContact: DeviceAddressContact? = null,
    val simSnapshot: DeviceContactMoveSnapshot? = null
)
