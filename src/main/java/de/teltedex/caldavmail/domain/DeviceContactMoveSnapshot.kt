/*
 * Pairs a vCard document with an optional version, which defaults to null.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactMoveSnapshot(val card: VCardDocument, val version: Int? = null)
