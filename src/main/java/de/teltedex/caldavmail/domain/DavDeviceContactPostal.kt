/*
 * Holds one postal row: its id, ADR position and optional formatted text.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactPostal(
    val rowId: Long,
    val ordinal: Int,
    val formatted: String?,
)
