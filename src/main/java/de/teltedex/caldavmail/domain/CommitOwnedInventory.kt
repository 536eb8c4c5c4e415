package de.teltedex.caldavmail.domain

/** Bindet den Eigentumsbeleg an die vor und nach dem Commit aktive MOrga-Sitzung. */
private class CommitOwnedInventory(
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
) {
    suspend operator fun invoke(submission: MorgaOwnedInventorySubmission): MorgaOwnedInventoryReceipt {
        controller.requireCurrentAccount(session)
        val receipt = controller.service.submitOwnedInventory(session, submission)
        // An account switch during submission throws here instead of returning the receipt, even
        // though the submission was already sent.
        controller.requireCurrentAccount(session)
        return receipt
    }
}
