/*
 * Bridges the cloud client's inventory protocol types and the domain types. Reading converts the
 * server inventory field by field into domain collections. Submitting builds one protocol
 * submission, dispatches it by its kind, and maps the reply into a domain receipt. Submission and
 * optional reading turn HTTP failures into sign-in or inventory errors, but the plain read lets
 * client exceptions pass through unchanged.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaOwnedInventoryData

fun MorgaCloudClient.readOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
    getOwnedInventory(session.accessToken).let { value ->
        MorgaOwnedInventory(
            version = value.version,
            inventoryRevision = value.inventoryRevision,
            generation = value.generation,
            recordRevision = value.recordRevision,
            collections = value.collections.map { MorgaOwnedCollection(it.id, it.kind, it.origin, it.revision, it.deleted, it.keyEpoch, it.davEnabled, it.teamCalendarId, it.displayName, it.retained) },
            requiredTeamCalendars = value.requiredTeamCalendars
        )
    }

fun MorgaCloudClient.submitOwnedInventory(session: MorgaCloudSession, value: MorgaOwnedInventorySubmission): MorgaOwnedInventoryReceipt = inventoryRequest {
    // This submission is built for every kind, but the "teams" path ignores it and sends only
    // revision, generation and operation id.
    val submission = MorgaOwnedInventoryData.Submission(
        value.expectedRecordRevision,
        value.expectedGeneration,
        value.operationId,
        value.collections.map { MorgaOwnedInventoryData.Definition(it.id, it.kind, it.origin, it.teamCalendarId, it.deleted) },
        value.memberships.map { MorgaOwnedInventoryData.Membership(it.type, it.id, it.collectionId) }
    )
    when (value.kind) {
        "full" -> putOwnedInventory(session.accessToken, submission)
        "register" -> registerOwnedCollections(session.accessToken, submission)
        "teams" -> refreshOwnedTeamInventory(session.accessToken, value.expectedRecordRevision, value.expectedGeneration, value.operationId)
        else -> error("Unbekannter Inventurvorgang.")
    }.let { receipt -> MorgaOwnedInventoryReceipt(receipt.inventoryRevision, receipt.generation, receipt.collectionCount, receipt.membershipCount, receipt.replayed) }
}

/**
 * Turns a 401 into CloudSignInRequired and any other HTTP failure into MorgaOwnedInventoryFailure
 * carrying the server error code.
 */
private fun <T> inventoryRequest(request: () -> T): T = try {
    request()
} catch (failure: MorgaCloudClient.HttpException) {
    if (failure.status == 401) throw CloudSignInRequired(failure)
    throw MorgaOwnedInventoryFailure(failure.errorCode, failure)
}

fun MorgaCloudClient.readOptionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? = try {
    readOwnedInventory(session)
} catch (failure: MorgaCloudClient.HttpException) {
    // A 404 without a specific error code means the server does not offer the inventory.
    if (failure.status == 404 && failure.errorCode in setOf("", "feature_unavailable")) {
        // Returning null lets callers treat a missing inventory as absent; a 404 with any other
        // code still throws below.
        null
    } else {
        // This repeats the inventoryRequest mapping because readOwnedInventory is not wrapped by
        // it.
        if (failure.status == 401) throw CloudSignInRequired(failure)
        throw MorgaOwnedInventoryFailure(failure.errorCode, failure)
    }
}
