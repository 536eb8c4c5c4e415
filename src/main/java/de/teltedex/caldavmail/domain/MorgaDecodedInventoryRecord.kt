/*
 * Pairs a wire sync record with its decoded payload string.
 */
package de.teltedex.caldavmail.domain

data class MorgaDecodedInventoryRecord(val wire: MorgaSyncRecord, val payload: String)
