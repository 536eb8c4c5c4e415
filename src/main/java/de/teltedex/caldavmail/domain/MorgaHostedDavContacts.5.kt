package de.teltedex.caldavmail.domain

internal class MorgaHostedDavContacts(
    private val client: MorgaDavClient,
    private val collection: MorgaOwnedCollection,
    private val recoveryIdentity: MorgaRecoveryIdentity,
    private val repository: AddressBookRepository,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit
) {
    private val privateRows = LinkedHashMap<Pair<String, String>, MorgaSyncRecord>()
    private val departures = LinkedHashMap<String, CollectionDeparture>()

    suspend fun resolve(reviewed: MorgaDavContactConflict, choice: MorgaDavConflictResolution): MorgaDavContactSyncResult {
        // Conflicts from another collection or an older key epoch are rejected.
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        require(reviewed.reason !in setOf("uid_collision", "collection_moved")) {
            "Bitte zuerst die Kontaktzuordnung bereinigen und den Vergleich aktualisieren."
        }
        // Recovery runs before the pull and the comparison, so the checks below see state after
        // any interrupted operations were finished through recoverStep.
        recover(::recoverStep)
        pullPrivate()
        val states = current()
        val state = states.single { it.uri == reviewed.uri }
        // Records listed in departures have moved out of this collection.
        require(state.records.none { it.id in departures }) {
            "Der Kontakt wurde inzwischen in einen anderen Bestand verschoben."
        }
        val selected = candidate(state, states)
        require(!selected.identityCollision) {
            "Diese Kontakt-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        // The reviewed conflict must still describe the current remote, local and private versions.
        require(
            state.pending &&
                state.revision == reviewed.davRevision &&
                selected.id == reviewed.contactId &&
                (selected.local?.version ?: 0L) == reviewed.localVersion &&
                (selected.privateRow?.revision ?: 0L) == reviewed.privateRevision &&
                selected.local?.conflict == null
        ) {
            "Die Kontaktfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        receive(selected, choice)
        // Only a LOCAL choice goes on to publish.
        if (choice != MorgaDavConflictResolution.LOCAL) return MorgaDavContactSyncResult(0, 1, emptyList())

        // States are read again after receive, so publish works from this fresh view and not from
        // the one checked above.
        val current = current()
        val accepted = current.single { it.uri == reviewed.uri }
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.single { it.type == "contact.card" && it.id == selected.id }
        // A conflict still on the local card stops publishing, and it is reported as
        // cloud_conflict.
        if (local.conflict != null) return MorgaDavContactSyncResult(
            0,
            1,
            listOf(
                snapshotConflict(
                    accepted,
                    local.id,
                    local,
                    privateRows["contact.card" to local.id],
                    selected.remote,
                    "cloud_conflict"
                )
            )
        )
        val record = privateRows["contact.card" to local.id]
        publish(local, record, accepted)
        return MorgaDavContactSyncResult(1, 1, emptyList())
    }
}
