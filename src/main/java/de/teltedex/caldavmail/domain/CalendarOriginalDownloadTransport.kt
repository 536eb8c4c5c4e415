/*
 * Wraps an older collection transport so that calendar records in format version 2 are validated
 * and decrypted here, while format version 1 records, and every record when the feature flag is
 * off, go to the older transport. Decoding in version 2 is done by two helpers, one for calendar
 * sources and one for calendar events, which share a wrapped cloud service whose calendar
 * attachment downloads run the account check before and after each call. The account check also
 * runs at the start of validation and again after decoding, so a version 2 payload is handed back
 * only if every one of those checks returns. Pull, push and local commits pass straight to the
 * older transport with no format switching.
 */
package de.teltedex.caldavmail.domain

import kotlin.collections.setOf

/**
 * The flag defaults to getCalendarOriginalsEnabled(), read once when the object is built, so a
 * later change does not affect an existing instance. service, session, key and local are not
 * stored as fields; only the wrapped service and the two helpers below capture them.
 * requireCurrentAccount returns nothing, so it can only halt an operation by throwing.
 */
internal class CalendarOriginalDownloadTransport(
    private val legacy: CollectionTransport,
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    local: CalendarOriginalDocuments,
    private val enabled: Boolean = getCalendarOriginalsEnabled(),
    internal val requireCurrentAccount: suspend () -> Unit
) : CollectionTransport {

    /** Checks the current account before and after every calendar attachment download. */
    private val guardedService = object : MorgaCloudService {
        // The account check runs both before the request and, through also, after it; the
        // downloaded cipher reaches the caller only if the second check returns normally, so a
        // download that finishes after the account changed is not passed on.
        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher? {
            requireCurrentAccount()
            return service.getCalendarAttachment(session, id).also { requireCurrentAccount() }
        }
        // This and every other member below forward to service unchanged and add no account check;
        // only getCalendarAttachment above is guarded.
        override suspend fun accountMembership(session: MorgaCloudSession) =
            service.accountMembership(session)
        override suspend fun adminTranslations(session: MorgaCloudSession) =
            service.adminTranslations(session)
        override suspend fun calendarAttachmentId(userId: String, base64: String, vaultKey: String) =
            service.calendarAttachmentId(userId, base64, vaultKey)
        override fun calendarPublicationId(session: MorgaCloudSession, key: String, sourceKey: String) =
            service.calendarPublicationId(session, key, sourceKey)
        override suspend fun confirmTeamCalendarPeer(
            session: MorgaCloudSession,
            vaultKey: String,
            code: String,
            calendarId: String
        ) = service.confirmTeamCalendarPeer(session, vaultKey, code, calendarId)
        override suspend fun createTeamCalendar(
            session: MorgaCloudSession,
            vaultKey: String,
            id: String,
            name: String
        ) = service.createTeamCalendar(session, vaultKey, id, name)
        override suspend fun createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault) =
            service.createVault(session, prepared)
        override fun decodeTeamCalendarMetadata(value: String) =
            service.decodeTeamCalendarMetadata(value)
        override suspend fun deleteAccount(session: MorgaCloudSession, password: String) =
            service.deleteAccount(session, password)
        override suspend fun downloadHostedDavFile(session: MorgaCloudSession, query: Map<String, String>) =
            service.downloadHostedDavFile(session, query)
        override suspend fun downloadSyncRecords(
            session: MorgaCloudSession,
            sinceRevision: Long,
            limit: Int
        ) = service.downloadSyncRecords(session, sinceRevision, limit)
        override suspend fun downloadVault(session: MorgaCloudSession) =
            service.downloadVault(session)
        override suspend fun enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String) =
            service.enableTeamCalendarIdentity(session, vaultKey)
        override suspend fun encryptCalendarOriginal(recordId: String, plaintext: String, vaultKey: String) =
            service.encryptCalendarOriginal(recordId, plaintext, vaultKey)
        override suspend fun encryptCalendarSource(recordId: String, plaintext: String, vaultKey: String) =
            service.encryptCalendarSource(recordId, plaintext, vaultKey)
        override suspend fun encryptHostedDavTeamChanges(
            session: MorgaCloudSession,
            key: String,
            snapshot: MorgaDavTeamSnapshot,
            changes: List<MorgaDavTeamChange>,
            source: MorgaDavTeamChange?,
            metadata: TeamCalendarMetadataChange?
        ) = service.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)
        override suspend fun encryptTeamOriginalChanges(
            session: MorgaCloudSession,
            key: String,
            snapshot: MorgaTeamOriginalSnapshot,
            changes: List<MorgaDavTeamChange>,
            source: MorgaDavTeamChange,
            metadata: TeamCalendarMetadataChange?
        ) = service.encryptTeamOriginalChanges(session, key, snapshot, changes, source, metadata)
        override suspend fun encryptVault(vaultId: String, plaintext: String, vaultKey: String) =
            service.encryptVault(vaultId, plaintext, vaultKey)
        override suspend fun getHostedDavTeamFile(
            session: MorgaCloudSession,
            collectionId: String,
            epoch: Long,
            teamId: String,
            id: String
        ) = service.getHostedDavTeamFile(session, collectionId, epoch, teamId, id)
        override suspend fun getTeamCalendarAttachment(
            session: MorgaCloudSession,
            calendarId: String,
            id: String
        ) = service.getTeamCalendarAttachment(session, calendarId, id)
        // Only reports whether an attachment exists and downloads nothing, so it stays unguarded
        // like the rest.
        override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String) =
            service.hasCalendarAttachment(session, id)
        override suspend fun hostedDavRecords(
            session: MorgaCloudSession,
            collectionId: String,
            epoch: Long,
            after: Long,
            limit: Int,
            expectedSyncRevision: Long?
        ) = service.hostedDavRecords(session, collectionId, epoch, after, limit, expectedSyncRevision)
        override suspend fun hostedDavRequest(
            session: MorgaCloudSession,
            method: String,
            endpoint: String,
            query: Map<String, String>,
            body: String?,
            changes: List<MorgaSyncChange>?
        ) = service.hostedDavRequest(session, method, endpoint, query, body, changes)
        override suspend fun isVerifiedTeamCalendarContact(
            session: MorgaCloudSession,
            key: String,
            email: String
        ) = service.isVerifiedTeamCalendarContact(session, key, email)
        override suspend fun listAdminAccounts(session: MorgaCloudSession) =
            service.listAdminAccounts(session)
        override suspend fun listKnownDeviceIds(session: MorgaCloudSession) =
            service.listKnownDeviceIds(session)
        override suspend fun listOwnedTeamCalendars(session: MorgaCloudSession, vaultKey: String) =
            service.listOwnedTeamCalendars(session, vaultKey)
        override suspend fun login(email: String, password: String, existingDeviceId: String?) =
            service.login(email, password, existingDeviceId)
        override suspend fun logout(session: MorgaCloudSession) = service.logout(session)
        override suspend fun openCalendarOriginal(recordId: String, cipher: MorgaVaultCipher, vaultKey: String) =
            service.openCalendarOriginal(recordId, cipher, vaultKey)
        override suspend fun openCalendarSource(recordId: String, cipher: MorgaVaultCipher, vaultKey: String) =
            service.openCalendarSource(recordId, cipher, vaultKey)
        override suspend fun openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String) =
            service.openVaultWithKey(vault, vaultKey)
        override suspend fun openVaultWithPassword(vault: MorgaRemoteVault, password: String) =
            service.openVaultWithPassword(vault, password)
        override suspend fun optionalOwnedInventory(session: MorgaCloudSession) =
            service.optionalOwnedInventory(session)
        override suspend fun ownedInventory(session: MorgaCloudSession) =
            service.ownedInventory(session)
        override suspend fun plaintextHash(plaintext: String) =
            service.plaintextHash(plaintext)
        override suspend fun prepareCalendarPublication(
            session: MorgaCloudSession,
            key: String,
            sourceId: String
        ) = service.prepareCalendarPublication(session, key, sourceId)
        override fun prepareRefreshToken() = service.prepareRefreshToken()
        override suspend fun prepareVault(plaintext: String, password: String) =
            service.prepareVault(plaintext, password)
        override suspend fun publicTranslations() = service.publicTranslations()
        override suspend fun publishExistingCalendar(
            session: MorgaCloudSession,
            key: String,
            target: CalendarPublicationTarget,
            name: String,
            events: List<CalendarEvent>,
            separate: Boolean,
            sourceOrigin: String
        ) = service.publishExistingCalendar(session, key, target, name, events, separate, sourceOrigin)
        override suspend fun pushCalendarSyncRecords(
            session: MorgaCloudSession,
            expectedCalendarRevision: Long,
            changes: List<MorgaSyncChange>
        ) = service.pushCalendarSyncRecords(session, expectedCalendarRevision, changes)
        override suspend fun pushSyncRecords(
            session: MorgaCloudSession,
            changes: List<MorgaSyncChange>
        ) = service.pushSyncRecords(session, changes)
        override suspend fun putCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
            cipher: MorgaVaultCipher
        ) = service.putCalendarAttachment(session, id, cipher)
        override suspend fun putHostedDavTeamFile(
            session: MorgaCloudSession,
            collectionId: String,
            epoch: Long,
            teamId: String,
            teamEpoch: Long,
            cipher: MorgaVaultCipher
        ) = service.putHostedDavTeamFile(session, collectionId, epoch, teamId, teamEpoch, cipher)
        override suspend fun putTeamCalendarAttachment(
            session: MorgaCloudSession,
            calendarId: String,
            cipher: MorgaVaultCipher
        ) = service.putTeamCalendarAttachment(session, calendarId, cipher)
        override suspend fun readHostedDavTeam(
            session: MorgaCloudSession,
            key: String,
            collectionId: String,
            epoch: Long,
            teamId: String
        ) = service.readHostedDavTeam(session, key, collectionId, epoch, teamId)
        override suspend fun readTeamCalendars(
            session: MorgaCloudSession,
            key: String,
            ids: List<String>,
            selected: List<String>
        ) = service.readTeamCalendars(session, key, ids, selected)
        override suspend fun readTeamOriginals(
            session: MorgaCloudSession,
            key: String,
            teamId: String
        ) = service.readTeamOriginals(session, key, teamId)
        override suspend fun refresh(session: MorgaCloudSession) =
            service.refresh(session)
        override suspend fun registerCalendarFileReferences(
            session: MorgaCloudSession,
            collectionId: String,
            records: List<MorgaSyncChange>
        ) = service.registerCalendarFileReferences(session, collectionId, records)
        override suspend fun registerPushToken(session: MorgaCloudSession, token: String) =
            service.registerPushToken(session, token)
        override fun renameTeamCalendarMetadata(value: String, name: String) =
            service.renameTeamCalendarMetadata(value, name)
        override suspend fun rotateTeamCalendarKeys(
            session: MorgaCloudSession,
            key: String,
            id: String
        ) = service.rotateTeamCalendarKeys(session, key, id)
        override suspend fun setPublicationSharedBuffers(
            session: MorgaCloudSession,
            key: String,
            id: String,
            expected: Long,
            buffers: CalendarShareTimeBuffers
        ) = service.setPublicationSharedBuffers(session, key, id, expected, buffers)
        override suspend fun setTeamCalendarMember(
            session: MorgaCloudSession,
            key: String,
            id: String,
            recipient: String,
            expected: TeamCalendarRole?,
            role: TeamCalendarRole?,
            buffers: CalendarShareTimeBuffers?
        ) = service.setTeamCalendarMember(session, key, id, recipient, expected, role, buffers)
        override suspend fun shareTeamCalendarByAddress(
            session: MorgaCloudSession,
            key: String,
            id: String,
            email: String,
            replacementFingerprint: String,
            role: TeamCalendarRole,
            buffers: CalendarShareTimeBuffers
        ) = service.shareTeamCalendarByAddress(session, key, id, email, replacementFingerprint, role, buffers)
        override suspend fun shareTeamCalendarWithContact(
            session: MorgaCloudSession,
            key: String,
            id: String,
            email: String,
            code: String,
            role: TeamCalendarRole,
            buffers: CalendarShareTimeBuffers
        ) = service.shareTeamCalendarWithContact(session, key, id, email, code, role, buffers)
        override suspend fun submitOwnedInventory(
            session: MorgaCloudSession,
            submission: MorgaOwnedInventorySubmission
        ) = service.submitOwnedInventory(session, submission)
        override suspend fun teamCalendarContact(
            session: MorgaCloudSession,
            key: String,
            email: String
        ) = service.teamCalendarContact(session, key, email)
        override suspend fun teamCalendarContactStatus(session: MorgaCloudSession, email: String) =
            service.teamCalendarContactStatus(session, email)
        override suspend fun teamCalendarSharing(
            session: MorgaCloudSession,
            key: String,
            id: String
        ) = service.teamCalendarSharing(session, key, id)
        override suspend fun unwrapVaultPasswordKey(wrappings: List<MorgaVaultKeyWrapping>, password: String) =
            service.unwrapVaultPasswordKey(wrappings, password)
        override suspend fun updateAdminAccount(
            session: MorgaCloudSession,
            account: MorgaAdminAccount,
            role: String,
            plan: String
        ) = service.updateAdminAccount(session, account, role, plan)
        override suspend fun updateTranslation(
            session: MorgaCloudSession,
            revision: Long,
            key: String,
            values: Map<String, String>
        ) = service.updateTranslation(session, revision, key, values)
        override suspend fun updateVault(
            session: MorgaCloudSession,
            expectedRevision: Long,
            cipher: MorgaVaultCipher
        ) = service.updateVault(session, expectedRevision, cipher)
        override suspend fun uploadHostedDavFile(
            session: MorgaCloudSession,
            query: Map<String, String>,
            cipher: MorgaVaultCipher
        ) = service.uploadHostedDavFile(session, query, cipher)
        override suspend fun writePublicationTimeBuffers(
            session: MorgaCloudSession,
            key: String,
            calendarId: String,
            recordId: String,
            revision: Long,
            busy: String,
            details: String
        ) = service.writePublicationTimeBuffers(session, key, calendarId, recordId, revision, busy, details)
        override suspend fun writeTeamCalendarEvent(
            session: MorgaCloudSession,
            key: String,
            calendarId: String,
            recordId: String,
            revision: Long,
            busy: String?,
            details: String?
        ) = service.writeTeamCalendarEvent(session, key, calendarId, recordId, revision, busy, details)
        override suspend fun writeTeamOriginalChanges(session: MorgaCloudSession, body: String) =
            service.writeTeamOriginalChanges(session, body)
    }

    /**
     * Both helpers get the guarded service rather than the raw one, so any calendar attachment
     * download they make during hydration is wrapped in the account checks.
     */
    private val sources = CalendarOriginalSourceSync(guardedService, session, key, local)
    private val records = CalendarOriginalRecordSync(guardedService, session, key, local)

    /**
     * The account check runs first, before the branch, so legacy records are checked here too.
     */
    override suspend fun validateRecord(record: MorgaSyncRecord) {
        requireCurrentAccount()
        // Falls back when the flag is off or the record is format 1; for example, a format 1
        // record of any type is validated by the older transport, and none of the rules below
        // apply to it.
        if (!enabled || record.formatVersion == 1) {
            legacy.validateRecord(record)
            return
        }
        require(record.formatVersion == 2 && record.type in setOf("calendar.source", "calendar.event")) {
            "Nicht unterstütztes Kalender-Cloudformat."
        }
        // The id must be non-blank, at most 200 characters and free of CR and LF, and the revision
        // must not be negative. A 201-character id or a revision of -1 fails here with the default
        // message, since no message lambda is given.
        require(record.id.isNotBlank() && record.id.length <= 200 && '\r' !in record.id &&
            '\n' !in record.id && record.revision >= 0)
        // A deletion is a bare marker: it must not carry a cipher.
        if (record.deleted) {
            require(record.cipher == null) { "Eine Löschmeldung darf keinen verschlüsselten Inhalt enthalten." }
        } else {
            // A live record must carry a cipher whose vaultId equals the record id and whose
            // format is 2, so a cipher cannot be paired with a different record id.
            val cipher = requireNotNull(record.cipher) { "Verschlüsselter Sync-Inhalt fehlt." }
            require(cipher.vaultId == record.id && cipher.formatVersion == 2) {
                "Verschlüsselter Inhalt und Kalenderdatensatz passen nicht zusammen."
            }
        }
    }

    /**
     * Returns the decrypted payload as a string. On the legacy path it returns the older
     * transport's result directly, without the account checks this class adds.
     */
    override suspend fun decode(record: MorgaSyncRecord): String {
        if (!enabled || record.formatVersion == 1) return legacy.decode(record)
        // Runs the same rules as validation, including the first account check, before anything is
        // decrypted.
        validateRecord(record)
        // A deletion passes validation, but it has no content to decode, so it is rejected here.
        require(!record.deleted) { "Eine Löschmeldung besitzt keinen zu entschlüsselnden Inhalt." }
        // Sources are hydrated and re-encoded, and a null result from the source helper fails
        // through requireNotNull. Events return the hydrated record's payload. The else branch
        // cannot be reached after validation, which already limits the type to the two values; it
        // exists only because the when over a String needs it.
        val payload = when (record.type) {
            "calendar.source" -> requireNotNull(sources.hydrate(record)).encode()
            "calendar.event" -> records.hydrate(record).payload
            else -> error("Unbekannter Kalenderdatensatz.")
        }
        // Checked again after hydration, so a payload decrypted while the account changed is not
        // returned if this check throws.
        requireCurrentAccount()
        return payload
    }

    /**
     * Local commits always go to the older transport, whatever the flag or record format.
     */
    override suspend fun <T> commitLocally(action: suspend () -> T): T =
        legacy.commitLocally(action)

    /**
     * Pulling from a revision goes to the older transport; records it returns reach validateRecord
     * and decode separately.
     */
    override suspend fun pull(since: Long) = legacy.pull(since)

    /**
     * Pushes go to the older transport unchanged, so this class adds no format 2 checks on the
     * upload path.
     */
    override suspend fun push(records: List<CollectionRecord>) = legacy.push(records)
}
