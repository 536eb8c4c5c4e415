/*
 * Snapshots a resource's URI, revision, deletion, etag, content hash, pending flag and its bound
 * records.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavResourceState(
    val uri: String,
    val revision: Long,
    val deleted: Boolean,
    val etag: String?,
    val contentHash: String?,
    val pending: Boolean,
    val records: List<MorgaDavRecordBinding>,
)
