package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

/**
 * The notes' way through the cloud's record log: books, sections and pages travel encrypted with
 * the vault key, a page's images as attachments ([NotesImageSync]). It does for the notes types
 * what [MorgaCloudCollectionTransport] does for every synced type, whose calendar attachments and
 * owned-collection annotations wait on calendar and contact code outside the build; notes belong
 * to no owned collection, so they need neither. Every step checks that the session's account is
 * still the signed-in one, so nothing of it lands in another account's notes.
 */
internal class NotesCloudTransport(
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
    private val vaultKey: String,
    private val validate: (MorgaSyncRecord, String) -> Unit = { record, plaintext ->
        NotesCodec.decode(record.type, record.id, plaintext)
    },
) : CollectionTransport {
    override suspend fun <T> commitLocally(action: suspend () -> T): T =
        cloudSessionMutex.withLock {
            controller.requireCurrentAccount(session)
            action()
        }

    override suspend fun pull(since: Long): MorgaSyncBatch {
        controller.requireCurrentAccount(session)
        return controller.service.downloadSyncRecords(session, since)
    }

    /** Only format 1 is read; the cipher must name the record, which ties the ciphertext to it. */
    override suspend fun validateRecord(record: MorgaSyncRecord) {
        controller.requireCurrentAccount(session)
        require(record.formatVersion == 1) { "Nicht unterstütztes Synchronisationsformat." }
        if (record.deleted) {
            require(record.cipher == null) { "Eine Löschmeldung darf keinen verschlüsselten Inhalt enthalten." }
        } else {
            val cipher = requireNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
            require(cipher.vaultId == record.id && cipher.formatVersion == record.formatVersion) {
                "Verschlüsselter Inhalt und Datensatz passen nicht zusammen."
            }
        }
    }

    /** Decrypts, puts a page's images back in and refuses a payload [validate] can't read. */
    override suspend fun decode(record: MorgaSyncRecord): String {
        controller.requireCurrentAccount(session)
        val cipher = checkNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
        var plaintext = controller.service.openVaultWithKey(
            MorgaRemoteVault(cipher, record.revision, "", emptyList()),
            vaultKey,
        ).plaintext
        if (record.type == NOTE_PAGE_TYPE) {
            plaintext = NotesImageSync(controller.service, session, vaultKey).hydrate(record.id, plaintext)
        }
        validate(record, plaintext)
        return plaintext
    }

    /** Every record is encrypted before anything is sent, so one failing record sends none. */
    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        val changes = records.map { record ->
            controller.requireCurrentAccount(session)
            require(record.minimumFormatVersion == 1) {
                "Der Datensatz benötigt ein noch nicht freigegebenes Synchronisationsformat."
            }
            val payload = if (!record.deleted && record.type == NOTE_PAGE_TYPE) {
                NotesImageSync(controller.service, session, vaultKey).externalize(record.id, record.payload)
            } else {
                record.payload
            }
            MorgaSyncChange(
                type = record.type,
                id = record.id,
                expectedRevision = record.revision,
                deleted = record.deleted,
                cipher = if (record.deleted) null else controller.service.encryptVault(record.id, payload, vaultKey),
            )
        }
        controller.requireCurrentAccount(session)
        return controller.service.pushSyncRecords(session, changes).also { controller.requireCurrentAccount(session) }
    }
}
