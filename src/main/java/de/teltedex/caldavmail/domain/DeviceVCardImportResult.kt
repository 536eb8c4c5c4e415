/*
 * Counts imported, duplicate and unconfirmed entries from a vCard import.
 */
package de.teltedex.caldavmail.domain

data class DeviceVCardImportResult(val imported: Int, val duplicates: Int, val unconfirmed: Int)
