/*
 * Holds one page of sync records with its revisions and paging cursor.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPrivatePage(
    val epoch: Long,
    val davRevision: Long,
    val syncRevision: Long,
    val records: List<MorgaSyncRecord>,
    val hasMore: Boolean,
    val nextAfter: Long,
    val relocationTracking: Boolean = false
) {
    /**
     * Shows only the epoch and record count, leaving out record contents.
     */
    override fun toString() =
        "MorgaDavPrivatePage(epoch=$epoch, records=${records.size}, [redacted])"
}
