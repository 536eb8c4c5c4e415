/*
 * Exposes the MorgaCloudService operations on Android by forwarding each one to a single shared
 * MorgaCloudClient aimed at MORGA_CLOUD_API_URL. Most suspend calls switch to Dispatchers.IO with
 * withContext, so the client's work runs off the caller's thread. calendarAttachmentId and
 * plaintextHash use Dispatchers.Default instead, and the translation, admin-account,
 * account-deletion and refresh calls run directly in the caller's context. Some calls chain by
 * their types: prepareVault feeds createVault, readTeamOriginals feeds encryptTeamOriginalChanges
 * whose String feeds writeTeamOriginalChanges, and readHostedDavTeam feeds
 * encryptHostedDavTeamChanges. Arguments are not checked here, and results, nulls and exceptions
 * come back from the client unchanged.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * As a Kotlin object this is a process-wide singleton, initialized on first access, so every
 * caller goes through the same client instance below.
 */
object AndroidMorgaCloudService : MorgaCloudService {
    /**
     * Created once when the object initializes; internal visibility lets code in the same module
     * call the client directly, which skips the dispatcher switching done in this object.
     */
    internal val client = MorgaCloudClient(MORGA_CLOUD_API_URL)

    /**
     * The three translation calls run the client in the caller's coroutine context, with no
     * withContext switch.
     */
    override suspend fun publicTranslations(): MorgaTranslationSnapshot {
        return client.loadMorgaPublicTranslations()
    }

    override suspend fun adminTranslations(session: MorgaCloudSession): MorgaTranslationSnapshot {
        return client.loadMorgaAdminTranslations(session)
    }

    /**
     * revision is passed to the client unchanged; this method does no comparison of it, and the
     * snapshot the client returns is handed back.
     */
    override suspend fun updateTranslation(
        session: MorgaCloudSession,
        revision: Long,
        key: String,
        values: Map<String, String>
    ): MorgaTranslationSnapshot {
        return client.saveMorgaTranslation(session, revision, key, values)
    }

    /**
     * withContext(Dispatchers.IO) suspends the caller, runs the client call on the IO pool, and
     * rethrows any exception from it in the caller's coroutine.
     */
    override suspend fun enableTeamCalendarIdentity(
        session: MorgaCloudSession,
        vaultKey: String
    ): String = withContext(Dispatchers.IO) {
        client.enableTeamCalendarIdentity(session, vaultKey)
    }

    /**
     * Returns Unit, so success shows only as a normal return; a client failure reaches the caller
     * as an exception thrown out of withContext.
     */
    override suspend fun confirmTeamCalendarPeer(
        session: MorgaCloudSession,
        vaultKey: String,
        code: String,
        calendarId: String
    ): Unit = withContext(Dispatchers.IO) {
        client.confirmTeamCalendarPeer(session, vaultKey, code, calendarId)
    }

    override suspend fun createTeamCalendar(
        session: MorgaCloudSession,
        vaultKey: String,
        id: String,
        name: String
    ): TeamCalendarSummary = withContext(Dispatchers.IO) {
        client.createTeamCalendar(session, vaultKey, id, name)
    }

    override suspend fun listOwnedTeamCalendars(
        session: MorgaCloudSession,
        vaultKey: String
    ): List<TeamCalendarSummary> = withContext(Dispatchers.IO) {
        client.listOwnedTeamCalendars(session, vaultKey)
    }

    /**
     * Like each sharing mutator below, this returns a TeamCalendarSharing, so callers can take
     * their current sharing state from whichever of these calls ran last.
     */
    override suspend fun teamCalendarSharing(
        session: MorgaCloudSession,
        key: String,
        id: String
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.teamCalendarSharing(session, key, id)
    }

    /**
     * expected is a Long forwarded with buffers as given; this layer does not compare it with
     * anything.
     */
    override suspend fun setPublicationSharedBuffers(
        session: MorgaCloudSession,
        key: String,
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.setPublicationSharedBuffers(session, key, id, expected, buffers)
    }

    /**
     * expected, role and buffers are all nullable and reach the client exactly as given, so what a
     * null means for each is decided in the client, not here.
     */
    override suspend fun setTeamCalendarMember(
        session: MorgaCloudSession,
        key: String,
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.setTeamCalendarMember(session, key, id, recipient, expected, role, buffers)
    }

    override suspend fun shareTeamCalendarWithContact(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.shareTeamCalendarWithContact(session, key, id, email, code, role, buffers)
    }

    override suspend fun teamCalendarContact(
        session: MorgaCloudSession,
        key: String,
        email: String
    ): TeamCalendarContact = withContext(Dispatchers.IO) {
        client.teamCalendarContact(session, key, email)
    }

    /**
     * Takes a replacementFingerprint where shareTeamCalendarWithContact takes a code; both forward
     * role and buffers unchanged.
     */
    override suspend fun shareTeamCalendarByAddress(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.shareTeamCalendarByAddress(session, key, id, email, replacementFingerprint, role, buffers)
    }

    /**
     * Unlike isVerifiedTeamCalendarContact, this lookup takes no key and returns the client's
     * status String as it is.
     */
    override suspend fun teamCalendarContactStatus(session: MorgaCloudSession, email: String): String =
        withContext(Dispatchers.IO) { client.teamCalendarContactStatus(session, email) }

    override suspend fun isVerifiedTeamCalendarContact(session: MorgaCloudSession, key: String, email: String): Boolean =
        withContext(Dispatchers.IO) { client.isVerifiedTeamCalendarContact(session, key, email) }

    override suspend fun rotateTeamCalendarKeys(
        session: MorgaCloudSession,
        key: String,
        id: String
    ): TeamCalendarSharing = withContext(Dispatchers.IO) {
        client.rotateTeamCalendarKeys(session, key, id)
    }

    /**
     * First of three calls: the snapshot returned here is what encryptTeamOriginalChanges needs,
     * and that method's String result matches the body parameter of writeTeamOriginalChanges.
     */
    override suspend fun readTeamOriginals(
        session: MorgaCloudSession,
        key: String,
        teamId: String
    ): MorgaTeamOriginalSnapshot = withContext(Dispatchers.IO) {
        client.readTeamOriginals(session, key, teamId)
    }

    /**
     * source is non-null here, while encryptHostedDavTeamChanges accepts a null source; metadata
     * may be null in both.
     */
    override suspend fun encryptTeamOriginalChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaTeamOriginalSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange,
        metadata: TeamCalendarMetadataChange?
    ): String = withContext(Dispatchers.IO) {
        client.encryptTeamOriginalChanges(session, key, snapshot, changes, source, metadata)
    }

    /**
     * No encryption happens here; the body is forwarded as given together with the session.
     */
    override suspend fun writeTeamOriginalChanges(
        session: MorgaCloudSession,
        body: String
    ): String = withContext(Dispatchers.IO) {
        client.writeTeamOriginalChanges(session, body)
    }

    /**
     * Neither suspending nor dispatched: decoding runs synchronously on the calling thread through
     * the JVM helper.
     */
    override fun decodeTeamCalendarMetadata(value: String): TeamCalendarSourceMetadata =
        decodeTeamCalendarMetadataJvm(value)

    /**
     * Also synchronous; the rewritten metadata string comes from renameTeamCalendarMetadataJvm.
     */
    override fun renameTeamCalendarMetadata(value: String, name: String): String =
        renameTeamCalendarMetadataJvm(value, name)

    /**
     * ids and selected are separate lists, forwarded in that order; how selected relates to ids is
     * left to the client.
     */
    override suspend fun readTeamCalendars(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>,
        selected: List<String>
    ): List<TeamCalendarFeed> = withContext(Dispatchers.IO) {
        client.readTeamCalendars(session, key, ids, selected)
    }

    /**
     * busy and details may be null here, whereas writePublicationTimeBuffers requires both; the
     * Long the client returns is passed back.
     */
    override suspend fun writeTeamCalendarEvent(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String?,
        details: String?
    ): Long = withContext(Dispatchers.IO) {
        client.writeTeamCalendarEvent(session, key, calendarId, recordId, revision, busy, details)
    }

    override suspend fun writePublicationTimeBuffers(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String,
        details: String
    ): Long = withContext(Dispatchers.IO) {
        client.writePublicationTimeBuffers(
            session,
            key,
            calendarId,
            recordId,
            revision,
            busy,
            details
        )
    }

    override suspend fun listKnownDeviceIds(session: MorgaCloudSession): List<String> =
        withContext(Dispatchers.IO) { client.listKnownDeviceIds(session) }

    /**
     * Makes no network call and switches no dispatcher. It combines key, the session's userId and
     * sourceKey through TeamCalendarCrypto.publicationId, so the result depends on which user the
     * session belongs to.
     */
    override fun calendarPublicationId(
        session: MorgaCloudSession,
        key: String,
        sourceKey: String
    ): String {
        return TeamCalendarCrypto.publicationId(key, session.userId, sourceKey)
    }

    /**
     * Produces the CalendarPublicationTarget that publishExistingCalendar takes.
     */
    override suspend fun prepareCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String
    ): CalendarPublicationTarget = withContext(Dispatchers.IO) {
        client.prepareCalendarPublication(session, key, sourceId)
    }

    /**
     * The client's parameter order differs from this method's: target comes first, then session
     * and key, then events, separate and name, with sourceOrigin last, so a change to either
     * signature must keep this mapping aligned.
     */
    override suspend fun publishExistingCalendar(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        name: String,
        events: List<CalendarEvent>,
        separate: Boolean,
        sourceOrigin: String,
    ): TeamCalendarSummary = withContext(Dispatchers.IO) {
        client.publishExistingCalendar(target, session, key, events, separate, name, sourceOrigin)
    }

    /**
     * existingDeviceId may be null and is passed through; the session returned is the kind every
     * other call here takes.
     */
    override suspend fun login(email: String, password: String, existingDeviceId: String?): MorgaCloudSession =
        withContext(Dispatchers.IO) { client.login(email, password, existingDeviceId) }

    override suspend fun accountMembership(session: MorgaCloudSession): MorgaAccountMembership =
        withContext(Dispatchers.IO) { client.accountMembership(session) }

    /**
     * Listing admin accounts, updating one and deleting the account run without withContext, like
     * the translation calls.
     */
    override suspend fun listAdminAccounts(session: MorgaCloudSession): List<MorgaAdminAccount> =
        client.listMorgaAdminAccounts(session)

    override suspend fun updateAdminAccount(
        session: MorgaCloudSession,
        account: MorgaAdminAccount,
        role: String,
        plan: String
    ): MorgaAdminAccount =
        client.updateMorgaAdminAccount(session, account, role, plan)

    /**
     * The Boolean comes straight from the client; no exception handling is added.
     */
    override suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean =
        client.deleteMorgaAccount(session, password)

    override suspend fun logout(session: MorgaCloudSession): Unit =
        withContext(Dispatchers.IO) { client.logout(session) }

    /**
     * Synchronous and needs no session: it is called on the MorgaCloudClient type itself rather
     * than on the shared client instance.
     */
    override fun prepareRefreshToken(): String = MorgaCloudClient.prepareRefreshToken()

    /**
     * Also skips the dispatcher switch and returns whatever session the client produces.
     */
    override suspend fun refresh(session: MorgaCloudSession): MorgaCloudSession =
        client.refreshMorgaSession(session)

    /**
     * The nullable result is returned unchanged, so callers must handle a missing vault.
     */
    override suspend fun downloadVault(session: MorgaCloudSession): MorgaRemoteVault? =
        withContext(Dispatchers.IO) { client.downloadVault(session) }

    /**
     * The MorgaPreparedVault built here is the input createVault sends.
     */
    override suspend fun prepareVault(plaintext: String, password: String): MorgaPreparedVault =
        withContext(Dispatchers.IO) { client.prepareVault(plaintext, password) }

    override suspend fun openVaultWithPassword(
        vault: MorgaRemoteVault,
        password: String
    ): MorgaOpenedVault = withContext(Dispatchers.IO) { client.openVaultWithPassword(vault, password) }

    /**
     * Returns a String of the same type as the vaultKey parameter taken by openVaultWithKey and
     * the encrypt and open calls below.
     */
    override suspend fun unwrapVaultPasswordKey(
        wrappings: List<MorgaVaultKeyWrapping>,
        password: String
    ): String = withContext(Dispatchers.IO) { client.unwrapVaultPasswordKey(wrappings, password) }

    override suspend fun openVaultWithKey(
        vault: MorgaRemoteVault,
        vaultKey: String
    ): MorgaOpenedVault = withContext(Dispatchers.IO) { client.openVaultWithKey(vault, vaultKey) }

    /**
     * encryptVault, encryptCalendarOriginal and encryptCalendarSource each turn a record id,
     * plaintext and vaultKey into a MorgaVaultCipher. The original and source variants have open
     * counterparts that take the same recordId and the cipher.
     */
    override suspend fun encryptVault(
        vaultId: String,
        plaintext: String,
        vaultKey: String
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { client.encryptVault(vaultId, plaintext, vaultKey) }

    override suspend fun encryptCalendarOriginal(
        recordId: String,
        plaintext: String,
        vaultKey: String
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { client.encryptCalendarOriginal(recordId, plaintext, vaultKey) }

    override suspend fun openCalendarOriginal(
        recordId: String,
        cipher: MorgaVaultCipher,
        vaultKey: String
    ): String = withContext(Dispatchers.IO) { client.openCalendarOriginal(recordId, cipher, vaultKey) }

    override suspend fun encryptCalendarSource(
        recordId: String,
        plaintext: String,
        vaultKey: String
    ): MorgaVaultCipher = withContext(Dispatchers.IO) {
        client.encryptCalendarSource(recordId, plaintext, vaultKey)
    }

    override suspend fun openCalendarSource(
        recordId: String,
        cipher: MorgaVaultCipher,
        vaultKey: String
    ): String = withContext(Dispatchers.IO) { client.openCalendarSource(recordId, cipher, vaultKey) }

    override suspend fun createVault(
        session: MorgaCloudSession,
        prepared: MorgaPreparedVault
    ): Long = withContext(Dispatchers.IO) { client.createVault(session, prepared) }

    /**
     * expectedRevision is forwarded untouched, and the Long the client returns is handed back.
     */
    override suspend fun updateVault(
        session: MorgaCloudSession,
        expectedRevision: Long,
        cipher: MorgaVaultCipher
    ): Long = withContext(Dispatchers.IO) { client.updateVault(session, expectedRevision, cipher) }

    /**
     * Runs on Dispatchers.Default, the pool meant for CPU-bound work, and takes a userId rather
     * than a session.
     */
    override suspend fun calendarAttachmentId(
        userId: String,
        base64: String,
        vaultKey: String
    ): String = withContext(Dispatchers.Default) { client.calendarAttachmentId(userId, base64, vaultKey) }

    /**
     * The has, put and get attachment calls take the same id; get returns null whenever the client
     * does.
     */
    override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean =
        withContext(Dispatchers.IO) { client.hasCalendarAttachment(session, id) }

    override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher): Unit =
        withContext(Dispatchers.IO) { client.putCalendarAttachment(session, id, cipher) }

    override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher? =
        withContext(Dispatchers.IO) { client.getCalendarAttachment(session, id) }

    /**
     * The team put takes no attachment id while the team get does; both forward calendarId
     * unchanged.
     */
    override suspend fun putTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        cipher: MorgaVaultCipher
    ): Unit = withContext(Dispatchers.IO) { client.putTeamCalendarAttachment(session, calendarId, cipher) }

    override suspend fun getTeamCalendarAttachment(
        session: MorgaCloudSession,
        calendarId: String,
        id: String
    ): MorgaVaultCipher? = withContext(Dispatchers.IO) { client.getTeamCalendarAttachment(session, calendarId, id) }

    /**
     * Uses Dispatchers.Default, as calendarAttachmentId does.
     */
    override suspend fun plaintextHash(plaintext: String): String = withContext(Dispatchers.Default) {
        client.plaintextHash(plaintext)
    }

    /**
     * optionalOwnedInventory may return null while ownedInventory may not; both results come
     * straight from the client.
     */
    override suspend fun optionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? =
        withContext(Dispatchers.IO) { client.optionalOwnedInventory(session) }

    override suspend fun ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
        withContext(Dispatchers.IO) { client.ownedInventory(session) }

    override suspend fun submitOwnedInventory(
        session: MorgaCloudSession,
        submission: MorgaOwnedInventorySubmission
    ): MorgaOwnedInventoryReceipt = withContext(Dispatchers.IO) { client.submitOwnedInventory(session, submission) }

    /**
     * method, endpoint, query, body and changes are forwarded verbatim; body and changes may each
     * be null, and the raw response String is returned.
     */
    override suspend fun hostedDavRequest(
        session: MorgaCloudSession,
        method: String,
        endpoint: String,
        query: Map<String, String>,
        body: String?,
        changes: List<MorgaSyncChange>?
    ): String = withContext(Dispatchers.IO) {
        client.hostedDavRequest(session, method, endpoint, query, body, changes)
    }

    /**
     * The snapshot returned here is the type encryptHostedDavTeamChanges takes.
     */
    override suspend fun readHostedDavTeam(
        session: MorgaCloudSession,
        key: String,
        collectionId: String,
        epoch: Long,
        teamId: String
    ): MorgaDavTeamSnapshot = withContext(Dispatchers.IO) {
        client.readHostedDavTeam(session, key, collectionId, epoch, teamId)
    }

    override suspend fun encryptHostedDavTeamChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange?
    ): String = withContext(Dispatchers.IO) {
        client.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)
    }

    override suspend fun getHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        id: String
    ): MorgaVaultCipher? = withContext(Dispatchers.IO) {
        client.getHostedDavTeamFile(session, collectionId, epoch, teamId, id)
    }

    /**
     * Takes two separate Long values, epoch and teamEpoch, while getHostedDavTeamFile takes only
     * epoch.
     */
    override suspend fun putHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        teamEpoch: Long,
        cipher: MorgaVaultCipher
    ): Unit = withContext(Dispatchers.IO) {
        client.putHostedDavTeamFile(session, collectionId, epoch, teamId, teamEpoch, cipher)
    }

    /**
     * after and limit are forwarded as given and expectedSyncRevision may be null; nothing here
     * loops over further pages.
     */
    override suspend fun hostedDavRecords(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expectedSyncRevision: Long?
    ): MorgaDavPrivatePage = withContext(Dispatchers.IO) {
        client.hostedDavRecords(session, collectionId, epoch, after, limit, expectedSyncRevision)
    }

    /**
     * Download and upload name the file only through the query map; download returns a non-null
     * cipher, unlike getHostedDavTeamFile.
     */
    override suspend fun downloadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>
    ): MorgaVaultCipher = withContext(Dispatchers.IO) { client.downloadHostedDavFile(session, query) }

    override suspend fun uploadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>,
        cipher: MorgaVaultCipher
    ): Unit = withContext(Dispatchers.IO) { client.uploadHostedDavFile(session, query, cipher) }

    override suspend fun registerCalendarFileReferences(
        session: MorgaCloudSession,
        collectionId: String,
        records: List<MorgaSyncChange>
    ): Unit = withContext(Dispatchers.IO) { client.registerCalendarFileReferences(session, collectionId, records) }

    /**
     * sinceRevision and limit are passed as given, and one batch is returned per call.
     */
    override suspend fun downloadSyncRecords(
        session: MorgaCloudSession,
        sinceRevision: Long,
        limit: Int
    ): MorgaSyncBatch = withContext(Dispatchers.IO) { client.downloadSyncRecords(session, sinceRevision, limit) }

    /**
     * Adds an expectedCalendarRevision that pushSyncRecords lacks; both return the client's
     * MorgaSyncApplyResult.
     */
    override suspend fun pushCalendarSyncRecords(
        session: MorgaCloudSession,
        expectedCalendarRevision: Long,
        changes: List<MorgaSyncChange>
    ): MorgaSyncApplyResult = withContext(Dispatchers.IO) {
        client.pushCalendarSyncRecords(session, expectedCalendarRevision, changes)
    }

    override suspend fun pushSyncRecords(
        session: MorgaCloudSession,
        changes: List<MorgaSyncChange>
    ): MorgaSyncApplyResult = withContext(Dispatchers.IO) { client.pushSyncRecords(session, changes) }

    /**
     * The token is sent on the IO pool as given; with a Unit return, failures surface only as
     * exceptions.
     */
    override suspend fun registerPushToken(session: MorgaCloudSession, token: String): Unit = withContext(Dispatchers.IO) {
        client.registerPushToken(session, token)
    }
}
