/*
 * Sends write operations for one hosted DAV collection at one fixed epoch and asks the server what
 * became of pending ones. Each public write checks its own arguments, then passes through apply.
 * apply checks the shared rules and builds a POST body for dav-sync.php with the collection id,
 * epoch, expected revisions and sorted file hashes, plus action-specific fields. It sends the body
 * either through an optional durability dispatcher or directly over http, and checks the decoded
 * receipt against the expected revisions and changes. recoveryStatus and retiredStatus report a
 * pending operation's state through decodeRecovery, which yields a receipt only for committed
 * operations.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * collectionId and epoch are fixed per instance, and every change and pending operation is checked
 * against them; apply rejects every write when epoch is not positive.
 */
class MorgaHostedDavOperations(
    private val http: MorgaHostedDavHttp,
    private val collectionId: String,
    private val epoch: Long
) {
    suspend fun emptySource(
        operation: String,
        uri: String,
        expectedSyncRevision: Long,
        changes: List<MorgaSyncChange>,
        files: List<String>,
        durability: MorgaHostedDavDurability?
    ): MorgaDavOperationReceipt {
        // Exactly one change must be a live source record for this collection; for example, two
        // such source changes, or none, fail here with IllegalArgumentException.
        require(changes.count {
            it.type == "calendar.source" && it.id == collectionId && !it.deleted
        } == 1)
        // Every other change must be an event deletion, so [source, deleted event A, deleted event
        // B] passes but any live event fails.
        require(changes.all { it.type == "calendar.source" && it.id == collectionId && !it.deleted ||
            it.type == "calendar.event" && it.deleted
        })
        // The expected DAV revision is fixed at 0 and no action-specific fields are added.
        return apply(operation, "empty_source", uri, 0, expectedSyncRevision, changes, files, durability,
            buildJsonObject { }
        )
    }

    // Sent as a "publish" action flagged with `retire_moved`; `discard_moved_dav` is added on request.
    suspend fun retireMoved(
        operation: String,
        uri: String,
        expectedDavRevision: Long,
        expectedSyncRevision: Long,
        durability: MorgaHostedDavDurability?,
        discardPending: Boolean = false
    ): MorgaDavOperationReceipt {
        // Retiring only applies to a DAV resource that already has a revision.
        require(expectedDavRevision > 0)
        // changes are null and files are empty, so apply skips its per-change checks and the
        // request carries no changes.
        return apply(operation, "publish", uri, expectedDavRevision, expectedSyncRevision, null,
            emptyList(), durability, buildJsonObject {
                put("retire_moved", true)
                if (discardPending) put("discard_moved_dav", true)
            })
    }

    suspend fun publish(
        operation: String,
        uri: String,
        expectedDavRevision: Long,
        expectedSyncRevision: Long,
        resourceBase64: String?,
        bindings: List<MorgaDavPublicationBinding>,
        changes: List<MorgaSyncChange>? = null,
        files: List<String> = emptyList(),
        durability: MorgaHostedDavDurability? = null,
        references: List<MorgaDavReferenceUpdate> = emptyList(),
        deferred: List<MorgaDavDeferredUpdate> = emptyList()
    ): MorgaDavOperationReceipt {
        // Bindings must be non-empty and unique by the (type, id) pair.
        require(bindings.isNotEmpty())
        require(bindings.distinctBy { it.type to it.id }.size == bindings.size)
        // A null resource means deletion, which needs an existing revision above 0; creation with
        // revision 0 must supply content.
        require(bindings.all { it.revision >= 0 } && (resourceBase64 != null || expectedDavRevision > 0))
        // No binding id may also appear in references or deferred updates; only id is compared, so
        // a match in a different type is still rejected.
        require(bindings.none { binding ->
            references.any { it.id == binding.id } || deferred.any { it.id == binding.id }
        })
        return apply(operation, "publish", uri, expectedDavRevision, expectedSyncRevision, changes, files, durability,
            buildJsonObject {
                // orEmpty lets the helpers run when changes is null.
                putReferenceUpdates(uri, references, changes.orEmpty())
                putDeferredUpdates(uri, references, deferred, changes.orEmpty())
                put("deleted", resourceBase64 == null)
                if (resourceBase64 != null) put("resource_base64", resourceBase64)
                put("records", buildJsonArray {
                    bindings.forEach { binding ->
                        add(buildJsonObject {
                            put("type", binding.type)
                            put("id", binding.id)
                            put("revision", binding.revision)
                        })
                    }
                })
            }
        )
    }

    suspend fun receive(
        operation: String,
        uri: String,
        expectedDavRevision: Long,
        expectedSyncRevision: Long,
        changes: List<MorgaSyncChange>,
        files: List<String> = emptyList(),
        resolution: MorgaDavConflictResolution? = null,
        durability: MorgaHostedDavDurability? = null,
        references: List<MorgaDavReferenceUpdate> = emptyList(),
        deferred: List<MorgaDavDeferredUpdate> = emptyList()
    ): MorgaDavOperationReceipt {
        // Receiving needs an existing DAV revision and at least one change.
        require(expectedDavRevision > 0 && changes.isNotEmpty())
        return apply(operation, "receive", uri, expectedDavRevision, expectedSyncRevision, changes, files, durability,
            buildJsonObject {
                putReferenceUpdates(uri, references, changes)
                putDeferredUpdates(uri, references, deferred, changes)
                if (resolution != null) put("resolution", resolution.wireValue)
            })
    }

    private suspend fun apply(
        operationId: String,
        action: String,
        uri: String,
        expectedDavRevision: Long,
        expectedSyncRevision: Long,
        changes: List<MorgaSyncChange>?,
        files: List<String>,
        durability: MorgaHostedDavDurability?,
        fields: kotlinx.serialization.json.JsonObject
    ): MorgaDavOperationReceipt {
        // These checks hold for every action, so each public method relies on them rather than
        // repeating them.
        require(operationId.isNotBlank() && uri.isNotBlank() && epoch > 0)
        require(expectedDavRevision >= 0 && expectedSyncRevision >= 0)
        // Files must be at most 10000 distinct 64-character lowercase hex strings.
        require(files.size <= 10000 && files.distinct().size == files.size &&
            files.all { it.matches(Regex("[a-f0-9]{64}")) })
        // A null list means no changes, but an empty list is rejected.
        require(changes == null || changes.isNotEmpty())
        // Each change must belong to this collection and expect no newer revision than the
        // request; with expectedSyncRevision 7, a change expecting 5 passes and one expecting 8
        // fails.
        require(changes.orEmpty().all {
            it.collectionId == collectionId && it.expectedRevision <= expectedSyncRevision
        })
        val body = buildJsonObject {
            put("operation_id", operationId)
            put("action", action)
            put("collection_id", collectionId)
            put("epoch", epoch)
            put("uri", uri)
            put("expected_dav_revision", expectedDavRevision)
            put("expected_sync_revision", expectedSyncRevision)
            // Sorting makes the body independent of the order the caller gave the files in.
            put("files", JsonArray(files.sorted().map(::JsonPrimitive)))
            // Action fields are added last, so a key that repeats a common name replaces the
            // common value.
            fields.forEach { (key, value) -> put(key, value) }
        }
        // The changes go to the request separately from the JSON body.
        val request = MorgaDavRequest("POST", "dav-sync.php", body = body, changes = changes)
        val send: suspend (MorgaDavRequest) -> MorgaDavOperationReceipt = { signed ->
            http.request(signed) { decoded ->
                decodeMorgaDavOperationReceipt(decoded, action).also {
                    // The receipt is checked against the same revisions and against records built
                    // from each change's type, id and expected revision, with an empty third
                    // field.
                    validateMorgaDavReceipt(it, action, expectedDavRevision, expectedSyncRevision,
                        changes.orEmpty().map { change ->
                            CollectionRecord(change.type, change.id, "", change.expectedRevision)
                        })
                }
            }
        }
        // A durable dispatcher may answer on its own; otherwise the request is sent directly.
        durability?.dispatch(request, send)?.let { return it }
        // Reached when there is no dispatcher or the dispatcher returns null.
        return send(request)
    }

    /**
     * With seal, a cancel POST is sent; without it, a read-only GET asks for the operation; both
     * accept missing, cancelled or committed.
     */
    suspend fun recoveryStatus(pending: MorgaDavPendingOperation, seal: Boolean): MorgaDavRecoveryStatus {
        require(pending.collectionId == collectionId && pending.epoch == epoch)
        val request = if (seal) MorgaDavRequest("POST", "dav-sync.php", body = buildJsonObject {
            put("action", "cancel")
            put("operation_id", pending.id)
            put("collection_id", collectionId)
            put("epoch", epoch)
            // The client fingerprint is sent only when the pending operation has one.
            pending.fingerprint?.let { put("client_fingerprint", it) }
        }) else MorgaDavRequest("GET", "dav-sync.php", query = mapOf(
            "view" to "operation",
            "operation_id" to pending.id,
            "collection_id" to collectionId,
            "epoch" to epoch.toString()
        ))
        return http.request(request) { decodeRecovery(it, pending, setOf("missing", "cancelled", "committed")) }
    }

    // Requires the server to report the operation's epoch as closed.
    suspend fun retiredStatus(pending: MorgaDavPendingOperation): MorgaDavRecoveryStatus {
        require(pending.collectionId == collectionId && pending.epoch == epoch)
        val request = MorgaDavRequest("POST", "dav-sync.php", body = buildJsonObject {
            put("action", "retired_operation")
            put("operation_id", pending.id)
            put("collection_id", collectionId)
            put("epoch", epoch)
            pending.fingerprint?.let { put("client_fingerprint", it) }
        })
        // The reply must flag the epoch as closed; status "unresolved" is accepted here in place
        // of "missing".
        return http.request(request) { decoded ->
            require(decoded.davFlag("epoch_closed"))
            // epochClosed is forced to true on the result after decoding.
            decodeRecovery(decoded, pending, setOf("unresolved", "cancelled", "committed")).copy(
                epochClosed = true
            )
        }
    }

    private fun decodeRecovery(
        decoded: kotlinx.serialization.json.JsonObject,
        operation: MorgaDavPendingOperation,
        statuses: Set<String>
    ): MorgaDavRecoveryStatus {
        // The reply must echo this operation's id and this instance's epoch.
        require(decoded.davText("operation_id") == operation.id &&
            decoded.davRevision("epoch") == epoch)
        val status = decoded.davText("status")
        require(status in statuses)
        // For committed operations, a null team selects a plain receipt, checked by the pending
        // operation itself.
        val receipt = if (status == "committed" && operation.team == null) {
            decodeMorgaDavOperationReceipt(decoded.getValue("result").jsonObject, operation.action, true)
                .also(operation::validateReceipt)
        } else null
        // A team operation instead yields a team receipt, checked against the operation; exactly
        // one of the two receipts is non-null when committed.
        val teamReceipt = if (status == "committed" && operation.team != null) {
            decodeMorgaDavTeamReceipt(decoded.getValue("result").jsonObject, operation.action, true)
                .also { value -> value.validate(operation) }
        } else null
        // Any status other than committed must arrive without a result.
        require(status == "committed" || !decoded.containsKey("result"))
        return MorgaDavRecoveryStatus(status, decoded.davOptionalText("client_fingerprint"), receipt, teamReceipt)
    }
}
