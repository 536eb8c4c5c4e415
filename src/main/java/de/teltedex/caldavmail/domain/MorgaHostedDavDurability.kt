/*
 * Records one hosted DAV operation per user in a store, so that a request that has been sent can
 * later be matched to its result. `begin` saves the pending operation. `dispatch` handles personal
 * changes and `dispatchTeam` handles team calendars: each checks the outgoing request against the
 * pending record, saves a fingerprinted copy, sends the request, and then saves the validated
 * receipt. All three methods lock the shared `morgaHostedDavOperationMutex` and call `guard`
 * around every save. The dispatch methods need the stored record to equal `pending` with no
 * fingerprint yet, which is the state `begin` leaves behind.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * `hash` must return text that `calendarOriginalBytes` turns into exactly 32 bytes. `guard` runs
 * before any check and after each store write, so it can stop the sequence between steps.
 */
class MorgaHostedDavDurability(
    private val userId: String,
    private val pending: MorgaDavPendingOperation,
    private val store: MorgaDavOperationStore,
    private val hash: suspend (String) -> String,
    private val guard: suspend () -> Unit,
) {
    suspend fun begin() = morgaHostedDavOperationMutex.withLock {
        guard()
        pending.validate()
        // Fails if `pending` already carries a fingerprint or a receipt, or if any operation is
        // already stored for this user, so a second operation cannot overwrite one that is still
        // open.
        check(pending.fingerprint == null && pending.receipt == null && pending.teamReceipt == null && store.load(userId) == null) {
            "Bitte zuerst den ausstehenden DAV-Vorgang abschließen."
        }
        store.save(userId, pending)
        guard()
    }

    suspend fun dispatch(request: MorgaDavRequest, send: suspend (MorgaDavRequest) -> MorgaDavOperationReceipt): MorgaDavOperationReceipt = morgaHostedDavOperationMutex.withLock {
        guard()
        // Only non-team operations go through this path; team ones use `dispatchTeam`.
        require(pending.team == null)
        val loaded = store.load(userId)
        check(loaded == pending && pending.fingerprint == null && pending.receipt == null) { "Dieser DAV-Vorgang benötigt zuerst die Wiederanlaufprüfung." }
        val body = requireNotNull(request.body)
        // Any mismatch here throws before anything is saved, so the stored record stays untouched.
        require(
            body.davText("operation_id") == pending.id &&
                body.davText("collection_id") == pending.collectionId &&
                body.davText("action") == pending.action &&
                body.davText("uri") == pending.uri
        )
        require(
            body.davRevision("epoch") == pending.epoch &&
                body.davRevision("expected_dav_revision") == pending.expectedDavRevision &&
                body.davRevision("expected_sync_revision") == pending.expectedSyncRevision
        )
        require(body["resolution"]?.let { (it as JsonPrimitive).content } == pending.resolution?.wireValue)
        val changes = request.changes.orEmpty()
        // An `empty_source` request may only keep its own source undeleted and may only delete
        // events.
        if (pending.action == "empty_source") require(changes.all { (it.type == "calendar.source" && it.id == pending.collectionId && !it.deleted) || (it.type == "calendar.event" && it.deleted) })
        // Compares the type and id pairs as sets, so the order of the changes does not matter.
        require(changes.map { it.type to it.id }.toSet() == pending.records.map { it.type to it.id }.toSet())
        // Each change must expect exactly the stored revision: with a stored event at revision 3,
        // expecting 3 passes and expecting 4 throws. `single` also throws if a pair occurs twice
        // in the records.
        require(changes.all { c -> pending.records.single { it.type == c.type && it.id == c.id }.revision == c.expectedRevision })
        // The material keeps the request's change order but sorts the file ids, so reordering the
        // ids does not change the fingerprint.
        val material = CollectionFields.encode("hosted-dav-dispatch-v1", body.toString(), CollectionFields.encode(*changes.map { change ->
            CollectionFields.encode(
                change.type,
                change.id,
                change.expectedRevision.toString(),
                change.deleted.toString(),
                change.formatVersion.toString(),
                change.collectionId.orEmpty(),
                change.cipher?.let { CollectionFields.encode(it.vaultId, "${it.formatVersion}", it.algorithm, it.nonce, it.cipherText, it.tag, it.contentHash) }.orEmpty(),
                *change.fileIds?.let { ids -> arrayOf(CollectionFields.encode("calendar-file-ids-v1", *ids.sorted().toTypedArray())) }.orEmpty()
            )
        }.toTypedArray()))
        // The hash must decode to 32 bytes; the fingerprint is their lowercase hex form.
        val bytes = calendarOriginalBytes(hash(material))
        require(bytes.size == 32)
        // Masking keeps negative bytes positive: byte -1 becomes "ff" and byte 5 becomes "05",
        // giving 64 hex characters in total.
        val fingerprint = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // Each record takes the higher of its stored and requested format version; for example,
        // stored 1 and requested 2 gives 2.
        val dispatched = pending.copy(
            records = pending.records.map { original ->
                val change = changes.single { it.type == original.type && it.id == original.id }
                val format = maxOf(original.formatVersion, change.formatVersion)
                original.copy(formatVersion = format)
            },
            fingerprint = fingerprint,
        )
        // The fingerprint is saved before sending, so after a crash the stored record still shows
        // that a send may have happened, and later dispatch checks refuse it.
        store.save(userId, dispatched)
        guard()
        // The fingerprint is added to the body only after hashing, so it does not cover itself.
        val sent = MorgaDavRequest(request.method, request.endpoint, request.query, JsonObject(body + ("client_fingerprint" to JsonPrimitive(fingerprint))), request.changes)
        val receipt = send(sent)
        // If validation throws, the store keeps the fingerprinted record without a receipt.
        dispatched.validateReceipt(receipt)
        guard()
        store.save(userId, dispatched.copy(receipt = receipt))
        guard()
        receipt
    }

    suspend fun dispatchTeam(request: MorgaDavRequest, send: suspend (MorgaDavRequest) -> MorgaDavTeamReceipt): MorgaDavTeamReceipt = morgaHostedDavOperationMutex.withLock {
        guard(); pending.validate()
        val team = requireNotNull(pending.team)
        val loaded = store.load(userId)
        check(loaded == pending && pending.fingerprint == null && pending.teamReceipt == null) {
            "Dieser DAV-Vorgang benötigt zuerst die Wiederanlaufprüfung."
        }
        val body = requireNotNull(request.body)
        // Team requests carry their records inside `team` in the body, not in `changes`.
        require(request.method == "POST" && request.endpoint == "dav-sync.php" && request.changes == null)
        require(
            body.davText("operation_id") == pending.id &&
                body.davText("collection_id") == pending.collectionId &&
                body.davText("action") == pending.action &&
                body.davText("uri") == pending.uri
        )
        require(
            body.davRevision("epoch") == pending.epoch &&
                body.davRevision("expected_dav_revision") == pending.expectedDavRevision
        )
        require(body["resolution"]?.let { (it as JsonPrimitive).content } == pending.resolution?.wireValue)
        // Fields that are specific to personal sync must be absent from a team request.
        require(!body.containsKey("expected_sync_revision") && !body.containsKey("sync") && !body.containsKey("files"))
        val calendar = body.getValue("team") as JsonObject
        require(
            calendar.davText("calendar_id") == team.id &&
                calendar.davRevision("expected_revision") == team.revision &&
                calendar.davRevision("key_epoch") == team.keyEpoch &&
                calendar.davRevision("expected_buffer_revision") == team.bufferRevision
        )
        // Without an expected metadata revision, the team must have neither metadata history nor a metadata change.
        val metadataMatches = (calendar["expected_metadata_revision"] as? JsonPrimitive)?.content?.let { it.toLong() == team.metadataRevision }
            ?: (team.metadataRevision == 0L && !team.metadataChanged)
        require(metadataMatches)
        require((calendar["metadata"] != null) == team.metadataChanged)
        // A rebind is accepted only for `team_receive` with a source, and its target is checked
        // against `pending.uri`.
        body["rebind_from"]?.let { rebind ->
            require(pending.action == "team_receive" && calendar["source"] != null)
            val payload = rebind as JsonObject
            MorgaDavTeamRebind(
                payload.davText("uri"),
                payload.davRevision("revision"),
            ).validate(pending.uri)
        }
        // Metadata must target the team's current metadata revision and key epoch.
        calendar["metadata"]?.let { metadata ->
            val payload = metadata as JsonObject
            require(
                payload.davRevision("expected_revision") == team.metadataRevision &&
                    payload.davRevision("key_epoch") == team.keyEpoch
            )
        }
        // The changes plus the optional source form the sent records. These must match
        // `team.records` one to one in any order, and each must use the team's key epoch.
        val sent = (calendar.getValue("changes") as JsonArray).toList()
            .plus(listOfNotNull(calendar["source"]))
            .map { value ->
                val payload = value as JsonObject
                require(payload.davRevision("key_epoch") == team.keyEpoch)
                MorgaDavTeamSentRecord(
                    payload.davText("id"),
                    payload.davRevision("expected_revision"),
                    payload.davRevision("format_version").toInt(),
                    payload.davFlag("deleted"),
                )
            }
        require(sent.size == team.records.size && sent.toSet() == team.records.toSet())
        // A source entry is required exactly when the records include the team calendar's own id.
        require((calendar["source"] != null) == team.records.any { it.id == team.id })
        calendar["source"]?.let { source -> require((source as JsonObject).davText("id") == team.id) }
        // Unlike `dispatch`, the hash covers only the serialized body.
        val material = CollectionFields.encode("hosted-dav-team-dispatch-v1", body.toString())
        val bytes = calendarOriginalBytes(hash(material))
        require(bytes.size == 32)
        val fingerprint = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        // Team records keep their stored format versions; only the fingerprint is added.
        val dispatched = pending.copy(fingerprint = fingerprint)
        store.save(userId, dispatched)
        guard()
        val durable = MorgaDavRequest(request.method, request.endpoint, request.query, JsonObject(body + ("client_fingerprint" to JsonPrimitive(fingerprint))))
        val receipt = send(durable)
        // A failed check leaves the fingerprinted record saved without a team receipt.
        receipt.validate(dispatched)
        guard()
        store.save(userId, dispatched.copy(teamReceipt = receipt))
        guard()
        receipt
    }
}
