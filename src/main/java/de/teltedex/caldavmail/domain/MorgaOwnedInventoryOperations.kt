/*
 * Submits an inventory operation durably: it is stored before sending and cleared only once the
 * outcome is settled, either by a receipt matching the operation or by a failure whose code marks
 * a definite rejection.
 */
package de.teltedex.caldavmail.domain

val MorgaOwnedInventoryFailure.definitelyRejected: Boolean
    get() = code in setOf(
        "inventory_revision_conflict", "inventory_generation_conflict", "inventory_incomplete",
        "inventory_identity_changed", "inventory_required", "inventory_team_owner",
        "inventory_record_missing", "validation_failed"
    )

suspend fun submitOwnedInventoryDurably(
    userId: String,
    operation: MorgaOwnedInventorySubmission,
    store: MorgaOwnedInventoryOperationStore,
    submit: suspend (MorgaOwnedInventorySubmission) -> MorgaOwnedInventoryReceipt
): MorgaOwnedInventoryReceipt {
    store.save(userId, operation)
    val receipt = try {
        submit(operation)
    } catch (failure: MorgaOwnedInventoryFailure) {
        // Any other failure leaves the stored operation in place.
        if (!failure.definitelyRejected) throw failure
        store.clear(userId)
        throw failure
    }
    // A mismatching receipt throws here, so the operation also stays stored.
    receipt.validate(operation)
    store.clear(userId)
    return receipt
}

fun MorgaOwnedInventoryReceipt.validate(operation: MorgaOwnedInventorySubmission) {
    // For example, expected generation 4 needs receipt generation 5 and the same revision; only
    // "full" checks counts exactly.
    require(
        inventoryRevision == operation.expectedRecordRevision &&
            generation == operation.expectedGeneration + 1 &&
            when (operation.kind) {
                "full" -> collectionCount == operation.collections.size && membershipCount == operation.memberships.size
                else -> collectionCount >= 0 && membershipCount >= 0
            }
    ) { "Die Inventurbestätigung passt nicht zum gespeicherten Vorgang." }
}
