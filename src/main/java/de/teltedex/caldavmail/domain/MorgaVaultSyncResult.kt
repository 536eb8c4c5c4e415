/*
 * Bundles the cloud session, vault snapshot, revision number and message key from one sync.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultSyncResult(
    val session: MorgaCloudSession,
    val snapshot: MorgaVaultSnapshot,
    val revision: Long,
    val messageKey: String,
)
