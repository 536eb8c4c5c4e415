/*
 * Runs an owned-inventory submission for a session on the IO dispatcher, so the blocking client
 * call stays off the caller's thread, and returns its receipt.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.submitOwnedInventory(
    session: MorgaCloudSession,
    submission: MorgaOwnedInventorySubmission,
): MorgaOwnedInventoryReceipt = withContext(Dispatchers.IO) {
    AndroidMorgaCloudService.client.submitOwnedInventory(
        session,
        submission,
    )
}
