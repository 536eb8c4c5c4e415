package de.teltedex.caldavmail.domain

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

data class MorgaDavCollectionMaterial(
    val key: String,
    val type: String,
    val blob: String
)

data class MorgaDavCollectionRotation(
    val previousKey: String,
    val currentKey: String
)

data class MorgaDavContactConflict(
    val contactId: String,
    val resourceUri: String,
    val serverDavRevision: Long,
    val syncRevision: Long,
    val reason: String,
    val local: CollectionRecord?,
    val remote: VCardDocument?
)

data class MorgaDavCollectionInvitation(
    val id: String,
    val objectKey: String,
    val ownerInstallationId: String,
    val hostInstallationId: String
)

sealed class MorgaDavConflictResolution {
    data object InstallRemote : MorgaDavConflictResolution()
    data object PublishLocal : MorgaDavConflictResolution()
    data object KeepDeletion : MorgaDavConflictResolution()
    data object Duplicate : MorgaDavConflictResolution()
}

data class MorgaDavContactSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavContactConflict>
)

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit
) {
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()

    private val departures = LinkedHashMap<String, CollectionDeparture>()

    private data class Candidate(
        val state: MorgaDavResourceState,
        val payload: String?,
        val hash: String?,
        val conflict: MorgaDavContactConflict?
    )

    suspend fun synchronize(): MorgaDavContactSyncResult {
        // Receipts of interrupted operations are applied before any state is read.
        recover { _, receipt -> apply(receipt) }
        pullPrivate()
        var states = current()
        val conflicts = mutableListOf<MorgaDavContactConflict>()
        var received = 0
        var published = 0

        // Resources whose contact left this address book: retire them or report the move.
        for (state in states.filter { resource -> resource.records.any { it.type == "contact.card" && departures.containsKey(it.id) } }) {
            // The filter guarantees a departed contact record, but single() throws unless the
            // resource carries exactly one record.
            val id = state.records.single().id
            val local = repository.store.snapshot().records.singleOrNull { it.id == id && belongsToBook(it) }
            // A resource is retired only when no remote change is pending, the departure is
            // confirmed and this book no longer holds the contact; every other case is reported as
            // collection_moved.
            if (!state.pending && state.hasConfirmedDeparture(departures) && local == null) {
                val pending = pending("publish", state.uri, state.revision, emptyList())
                // The pending operation is made durable before the remote call, so an interrupted
                // retirement is finished by recover on a later run.
                val durable = begin(pending)
                resources.operations().retireMoved(
                    pending.id,
                    pending.uri,
                    pending.expectedDavRevision,
                    pending.expectedSyncRevision,
                    durable
                )
                // Applies the retirement receipt now, so the states reloaded below reflect it.
                recover { _, receipt -> apply(receipt) }
                published++
            } else {
                conflicts += snapshotConflict(
                    state,
                    id,
                    local,
                    null,
                    rawCard(resources.resource(state.uri, state.revision)),
                    "collection_moved"
                )
            }
        }

        // Incoming remote changes that are not tied to a departed contact.
        for (state in states.filter { it.pending }) {
            if (state.records.any { departures.containsKey(it.id) }) continue
            val candidate = candidate(state, states)
            val conflict = conflict(candidate)
            if (conflict != null) {
                conflicts += conflict
                continue
            }
            receive(candidate, null)
            received++
        }

        // States are reloaded only if this run changed something.
        if (received > 0 || published > 0) {
            states = current()
        }

        // Departed contacts that still exist locally are reported once.
        for (departure in departures.values) {
            val local = repository.store.snapshot().records.singleOrNull { it.id == departure.id && belongsToBook(it) }
            // A contact that already has a conflict this run is not reported twice.
            if (local != null && conflicts.none { it.contactId == departure.id }) {
                conflicts += snapshotConflict(
                    MorgaDavResourceState("${local.id}.vcf", 0L, false, null, null, false, emptyList()),
                    local.id,
                    local,
                    null,
                    null,
                    "collection_moved"
                )
            }
        }

        val blocked = conflicts.mapTo(HashSet()) { it.contactId }
        val blockedUids = conflicts.filter { it.reason == "uid_collision" }.mapNotNullTo(HashSet()) { it.remote?.uid }
        val locals = repository.store.snapshot().records.filter {
            it.type == "contact.card" && AddressBookRepository.childBookId(it.type, it.payload) == collection.id
        }
        // Only live cards count; deleted duplicates do not block anything.
        val duplicateUids = locals.filterNot { it.deleted }.groupBy { card(it.payload).uid }.filterValues { it.size > 1 }.keys

        for (local in locals) {
            if (local.id in blocked || local.conflict != null || (!local.deleted && card(local.payload).uid in blockedUids)) continue
            val matches = states.filter { resource -> resource.records.any { it.type == "contact.card" && it.id == local.id } }
            // A local contact may be bound to at most one live resource; more than one throws
            // instead of guessing.
            require(matches.count { !it.deleted } <= 1) { "Mehrdeutige DAV-Kontaktbindung." }
            // Prefers the live binding, then a sole deleted one, then an unbound, settled
            // tombstone at the default "<id>.vcf" uri.
            val state = matches.firstOrNull { !it.deleted }
                ?: matches.singleOrNull()
                ?: states.singleOrNull { it.uri == "${local.id}.vcf" && it.deleted && !it.pending && it.records.isEmpty() }
            // Pending resources wait for the next run; a deleted contact without any resource has
            // nothing to publish.
            if (state?.pending == true || (local.deleted && state == null)) continue
            val privateRow = privateRows["contact.card" to local.id]
            // Cards sharing a UID with another live card are reported as uid_collision and never
            // published.
            if (!local.deleted && card(local.payload).uid in duplicateUids) {
                val comparison = state ?: MorgaDavResourceState("${local.id}.vcf", 0L, false, null, null, false, emptyList())
                val remote = state?.let { rawCard(resources.resource(it.uri, it.revision)) }
                conflicts += snapshotConflict(comparison, local.id, local, privateRow, remote, "uid_collision")
                continue
            }
            val raw = if (local.deleted) null else card(local.payload).raw
            val same = state != null && state.deleted == local.deleted &&
                (raw == null || state.contentHash == service.plaintextHash(raw))
            // Also true when neither a bound revision nor a private row exists (null == null).
            val baselineCurrent = state?.records?.singleOrNull()?.boundRevision == privateRow?.revision
            // Publishing happens only if content, deletion state or baseline differ, or the
            // contact is dirty.
            if (same && baselineCurrent && !local.dirty) continue
            publish(local, privateRow, state)
            published++
        }
        return MorgaDavContactSyncResult(published, received, conflicts)
    }

    suspend fun publish(
        contact: CollectionRecord,
        baseline: MorgaSyncRecord?,
        existing: MorgaDavResourceState?
    ) {
        val payload = privatePayload(contact)
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val type = if (contact.deleted) "contact.deleted" else "contact.card"
        val baseDav = existing?.revision
        val baseSync = baseline?.revision
        val result = if (contact.deleted) {
            // Deletion patches an existing resource and needs both the DAV and the sync revision
            // as its base.
            require(existing != null && baseDav != null && baseSync != null) { "Löschen braucht einen bestätigten DAV-Stand." }
            service.patch(
                collectionId = collection.id,
                expectedCollectionRevision = collection.revision,
                uri = existing.uri,
                expectedRevision = baseDav,
                expectedSyncRevision = baseSync,
                type = type,
                entityId = contact.id,
                baseSyncRevision = baseSync,
                conflictResolution = null,
                plaintext = bytes
            )
        } else {
            // A new card has no base revisions and is placed at "<id>.vcf".
            service.put(
                collectionId = collection.id,
                expectedCollectionRevision = collection.revision,
                uri = existing?.uri ?: "${contact.id}.vcf",
                expectedRevision = baseDav,
                expectedSyncRevision = baseSync,
                type = type,
                entityId = contact.id,
                baseSyncRevision = baseSync,
                conflictResolution = null,
                plaintext = bytes
            )
        }
        apply(result)
    }

    private fun rawCard(value: MorgaDavRawResource): VCardDocument {
        val dav = VCardParser.parse(DavRawResource(value.href, value.content, value.revision))
        val localized = VCardParser.parse(
            DavRawResource(value.href, value.localizedContent ?: value.content, value.revision)
        )
        // Keeps the localized fields but the raw text of the DAV content.
        return localized.copy(raw = dav.raw)
    }

    private fun cardDocument(contact: Contact): VCardDocument {
        // The UID is escaped and parsed back, so the stored UID is the round-tripped value.
        val companion = VCardParser.parse("BEGIN:VCARD\r\nVERSION:3.0\r\n${contact.uid?.let { "UID:${vEscape(it)}\r\n" }.orEmpty()}END:VCARD")
        val raw = companion.copy(
            contact = contact.copy(uid = companion.contact.uid, syncVersion = contact.syncVersion + 1L)
        ).toVCard()
        return companion.copy(contact = contact.copy(uid = companion.contact.uid, syncVersion = contact.syncVersion + 1L), raw = raw)
    }

    private fun privatePayload(card: CollectionRecord): String {
        return JSONObject()
            .put("type", "contact")
            .put("contact", Json.encodeToString(card))
            .toString()
            .also { require(it.fits(MorgaCloudService.LIMIT_1_MIB)) { "Lokaler Kontakt ist größer als 1 MiB." } }
    }

    private fun resolutionCard(payload: String): Contact {
        val value = JSONObject(payload)
        // Any other payload goes through cardDocument, which also raises syncVersion.
        return if (value.optString("type") == "contact") {
            Json.decodeFromString(value.optString("contact"))
        } else {
            cardDocument(Contact(payload)).contact
        }
    }

    /**
     * Backslash goes first so added escapes are not doubled; CRLF goes before LF so no lone CR
     * remains, e.g. "a;b" becomes "a\;b".
     */
    private fun vEscape(value: String): String = value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    private fun paragraph(payload: String): String {
        val value = JSONObject(payload)
        // Only version 1 is accepted; a missing rootKey throws.
        require(value.optInt("version") == 1) { "Manifest-Version ist unbekannt." }
        return value.getString("rootKey")
    }

}
