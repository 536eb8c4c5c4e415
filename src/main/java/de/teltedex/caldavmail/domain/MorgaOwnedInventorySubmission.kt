package de.teltedex.caldavmail.domain

/** Morga-eigener Inventory-Upload, standardmäßig vollständig. */
data class MorgaOwnedInventorySubmission(
    val expectedRecordRevision: Long,
    val expectedGeneration: Long,
    val operationId: String,
    val collections: List<MorgaOwnedCollection>,
    val memberships: List<MorgaOwnedMembership>,
    val kind: String = "full",
)
