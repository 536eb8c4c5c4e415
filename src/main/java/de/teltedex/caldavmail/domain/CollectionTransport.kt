/*
 * Abstracts pulling record batches since a cursor, pushing records and decoding them; validation
 * and local commits default to pass-through.
 */
package de.teltedex.caldavmail.domain

interface CollectionTransport {
    suspend fun pull(since: Long): MorgaSyncBatch
    suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult
    suspend fun decode(record: MorgaSyncRecord): String
    suspend fun validateRecord(record: MorgaSyncRecord) = Unit
    suspend fun <T> commitLocally(action: suspend () -> T): T = action()
}
