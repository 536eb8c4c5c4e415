/*
 * Bundles a DAV revision, a sync apply result and whether the operation was replayed.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavOperationReceipt(
    val davRevision: Long,
    val sync: MorgaSyncApplyResult,
    val replayed: Boolean,
)
