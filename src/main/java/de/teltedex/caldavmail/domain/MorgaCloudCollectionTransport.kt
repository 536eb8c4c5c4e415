/*
 * Connects a collection sync engine to the Morga cloud service: it pulls record batches, checks
 * and decrypts incoming records, and encrypts and uploads local changes. Nearly every step first
 * calls controller.requireCurrentAccount(session), so work stops once that check throws. Pulled
 * records are handed to annotations.observe, and outgoing changes pass through
 * annotations.annotate before upload and annotations.acknowledged after it. Calendar events and
 * notes pages also have their attachments or images hydrated on decode and externalized on push,
 * and vaultKey is used for both decryption and encryption.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class MorgaCloudCollectionTransport(
    private val annotations: MorgaOwnedSyncAnnotations,
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
    private val vaultKey: String,
    private val validate: (MorgaSyncRecord, String) -> Unit,
) : CollectionTransport, CollectionInventoryAnnotations {
    /**
     * The account check runs inside the cloudSessionMutex lock, so the check and the action form
     * one locked step.
     */
    override suspend fun <T> commitLocally(action: suspend () -> T): T =
        cloudSessionMutex.withLock {
            controller.requireCurrentAccount(session); action()
        }

    /**
     * The batch goes to annotations.observe before it is returned, so the annotations see every
     * pulled record.
     */
    override suspend fun pull(since: Long): MorgaSyncBatch {
        controller.requireCurrentAccount(session)
        return controller.service
            .downloadSyncRecords(session, since)
            .also { annotations.observe(it.records) }
    }

    /**
     * This only checks structure and decrypts nothing. For example, a deleted record that still
     * carries a cipher fails here, and so does a live record whose cipher has a vaultId different
     * from its id.
     */
    override suspend fun validateRecord(record: MorgaSyncRecord) {
        controller.requireCurrentAccount(session)
        require(record.formatVersion == 1) { "Nicht unterstütztes Synchronisationsformat." }
        if (record.deleted) {
            require(record.cipher == null) { "Eine Löschmeldung darf keinen verschlüsselten Inhalt enthalten." }
        } else {
            val cipher = requireNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
            require(cipher.vaultId == record.id) {
                "Verschlüsselter Inhalt und Datensatz-ID passen nicht zusammen."
            }
            require(cipher.formatVersion == record.formatVersion) {
                "Datensatz- und Verschlüsselungsformat stimmen nicht überein."
            }
        }
    }

    override suspend fun decode(record: MorgaSyncRecord): String {
        controller.requireCurrentAccount(session)
        // A deletion, which has a null cipher, fails here with IllegalStateException rather than
        // the IllegalArgumentException that validateRecord would raise.
        val cipher = checkNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
        require(cipher.vaultId == record.id) {
            "Verschlüsselter Inhalt und Datensatz-ID passen nicht zusammen."
        }
        // The MorgaRemoteVault is built around the cipher and revision with empty filler values,
        // and only its plaintext is kept.
        var plaintext = controller.service.openVaultWithKey(
            MorgaRemoteVault(cipher, record.revision, "", emptyList()),
            vaultKey,
        ).plaintext
        // Only these two types are hydrated; any other type keeps the decrypted text unchanged.
        when (record.type) {
            "calendar.event" ->
                plaintext = CalendarAttachmentSync(controller.service, session, vaultKey).hydrate(plaintext)
            "notes.page" ->
                plaintext = NotesImageSync(controller.service, session, vaultKey).hydrate(record.id, plaintext)
        }
        // Validation sees the hydrated text, so if the check throws, nothing is returned.
        validate(record, plaintext)
        return plaintext
    }

    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        // The account is checked again for each record, so an account switch partway through stops
        // the remaining records from being built.
        val changes = records.map { record ->
            controller.requireCurrentAccount(session)
            require(record.minimumFormatVersion == 1) {
                "Der Datensatz benötigt ein noch nicht freigegebenes Synchronisationsformat."
            }
            // Deletions skip externalizing, and their payload is never encrypted because their
            // cipher stays null.
            val payload = if (record.deleted) {
                record.payload
            } else {
                when (record.type) {
                    "calendar.event" ->
                        CalendarAttachmentSync(controller.service, session, vaultKey)
                            .externalize(record.payload)
                    "notes.page" ->
                        NotesImageSync(controller.service, session, vaultKey)
                            .externalize(record.id, record.payload)
                    else -> record.payload
                }
            }
            // For fileIds, deleted events and calendar.source records always send an empty
            // list, and all other types send null.
            MorgaSyncChange(
                type = record.type,
                id = record.id,
                expectedRevision = record.revision,
                deleted = record.deleted,
                cipher = if (record.deleted) {
                    null
                } else {
                    controller.service.encryptVault(record.id, payload, vaultKey)
                },
                fileIds = when (record.type) {
                    "calendar.event" -> if (record.deleted) {
                        emptyList()
                    } else {
                        CalendarAttachmentSync.fileReferences(payload)
                    }
                    "calendar.source" -> emptyList()
                    else -> null
                },
            )
        }
        // A final check runs before upload, and another runs after it, so a result received after
        // an account switch is never acknowledged.
        controller.requireCurrentAccount(session)
        return annotations.annotate(records, changes).let { annotated ->
            controller.service.pushSyncRecords(session, annotated)
        }.also {
            controller.requireCurrentAccount(session); annotations.acknowledged(it)
        }
    }

    override fun acknowledged(result: MorgaSyncApplyResult) =
        annotations.acknowledged(result)

    override suspend fun annotate(
        records: List<CollectionRecord>,
        changes: List<MorgaSyncChange>,
    ) = annotations.annotate(records, changes)
}
