package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class MorgaHostedDavTeamCalendars internal constructor(
    private val http: MorgaHostedDavHttp,
    private val first: MorgaDavFirstOriginalPlan,
    private val teamId: String,
    private val collection: MorgaOwnedCollection,
    private val transport: MorgaHostedDavTeamTransport,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val reportTeamRecovery: suspend (String, MorgaDavTeamRecoveryOutcome) -> Unit = { _, _ -> },
) {
    // Records a pending team operation, encrypts its changes, applies it and then runs recovery.
    private suspend fun execute(
        snapshot: MorgaDavTeamSnapshot,
        action: String,
        uri: String,
        dav: Long,
        prepared: TeamCalendarOriginalPreparation?,
        bindings: List<MorgaDavTeamApplied>,
        raw: String?,
        choice: MorgaDavConflictResolution? = null,
        rebind: MorgaDavTeamRebind? = null,
    ): MorgaDavTeamReceipt {
        // Without a preparation there are no changes, no source, and the metadata flag is false.
        val changes = prepared?.changes.orEmpty()
        val source = prepared?.source
        val pending = MorgaDavPendingOperation(
            id = newCalendarRecordId(),
            collectionId = collection.id,
            keyEpoch = collection.keyEpoch,
            action = action,
            uri = uri,
            dav = dav,
            0L,
            emptyList(),
            team = MorgaDavPendingTeam(
                teamId, snapshot.revision, snapshot.keyEpoch, snapshot.bufferRevision,
                (changes + listOfNotNull(source)).map {
                    MorgaDavTeamSentRecord(it.id, it.revision, it.formatVersion, it.deleted)
                },
                snapshot.metadata?.revision ?: 0L, prepared?.metadata != null,
            ),
            resolution = choice,
        )
        // Encryption runs before begin, so an encryption failure records nothing.
        val encrypted = Json.parseToJsonElement(
            transport.encrypt(snapshot, changes, source, prepared?.metadata),
        ).jsonObject
        // The pending operation is recorded before anything is sent, and the returned durability
        // witness goes to apply, so an interrupted apply leaves a record that recovery can find.
        val witness = begin(pending)
        val result = MorgaHostedDavTeamOperations(http)
            .apply(
                pending, encrypted, bindings,
                raw?.let { calendarOriginalBase64(it.encodeToByteArray()) },
                witness, rebind,
            )
        // This runs only when apply returns normally. Each recovered operation reports its outcome
        // under its own id; this lambda's pending shadows the outer one.
        recover { pending, receipt -> reportTeamRecovery(pending.id, receipt.recovery) }
        return result
    }

}
