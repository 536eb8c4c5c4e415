/*
 * Builds hosted DAV operations for the pending entry's collection and epoch, then queries its
 * recovery status.
 */
package de.teltedex.caldavmail.domain

private class RecoverHostedDavOperation(
    private val http: MorgaHostedDavHttp,
) {
    suspend operator fun invoke(pending: MorgaDavPendingOperation, seal: Boolean): MorgaDavRecoveryStatus =
        MorgaHostedDavOperations(http, pending.collectionId, pending.epoch).recoveryStatus(pending, seal)
}
