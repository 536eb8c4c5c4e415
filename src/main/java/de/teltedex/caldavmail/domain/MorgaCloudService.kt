/*
 * Defines the contract for a cloud backend that covers sessions, encrypted vaults, record sync,
 * hosted DAV, team calendars, publications, attachments and admin tasks. Every call that takes a
 * MorgaCloudSession needs one obtained from login or refresh first. Vault data flows through the
 * types: prepareVault feeds createVault, downloadVault yields the MorgaRemoteVault that the open
 * methods take, and encryptVault yields the cipher that updateVault takes. Session, vault and hash
 * members have no body, so every implementation must supply them. Most other members have default
 * bodies that either throw or return a neutral value, so an implementation overrides only the
 * features it offers.
 */
package de.teltedex.caldavmail.domain

interface MorgaCloudService {
    /**
     * Without an override this returns a snapshot built from -1 and an empty map rather than
     * failing, so a service without translations gives callers no entries instead of an exception.
     */
    suspend fun publicTranslations(): MorgaTranslationSnapshot = MorgaTranslationSnapshot(-1, emptyMap())
    /**
     * Has no default; existingDeviceId is nullable, so a first login can pass null and a later one
     * can pass a stored id.
     */
    suspend fun login(email: String, password: String, existingDeviceId: String?): MorgaCloudSession
    /**
     * Takes a session and returns a new MorgaCloudSession value, which is what later
     * session-taking calls then receive.
     */
    suspend fun refresh(session: MorgaCloudSession): MorgaCloudSession
    suspend fun logout(session: MorgaCloudSession)
    /**
     * The default returns a MorgaAccountMembership built with its no-argument constructor, so
     * accounts on a service without membership data still get a value.
     */
    suspend fun accountMembership(session: MorgaCloudSession): MorgaAccountMembership = MorgaAccountMembership()
    /**
     * Every admin member here (adminTranslations, updateTranslation, listAdminAccounts,
     * updateAdminAccount) defaults to MorgaAdminFailure("admin_required"), so callers can catch
     * that one type for all of them.
     */
    suspend fun adminTranslations(session: MorgaCloudSession): MorgaTranslationSnapshot = throw MorgaAdminFailure("admin_required")
    suspend fun updateTranslation(
        session: MorgaCloudSession,
        revision: Long,
        key: String,
        values: Map<String, String>
    ): MorgaTranslationSnapshot = throw MorgaAdminFailure("admin_required")
    /**
     * The team calendar defaults throw IllegalStateException carrying a German message that the
     * service does not support team calendars.
     */
    suspend fun listOwnedTeamCalendars(session: MorgaCloudSession, vaultKey: String): List<TeamCalendarSummary> =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun createTeamCalendar(session: MorgaCloudSession, vaultKey: String, id: String, name: String): TeamCalendarSummary =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun readTeamCalendars(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>,
        selected: List<String>
    ): List<TeamCalendarFeed> =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun teamCalendarSharing(session: MorgaCloudSession, key: String, id: String): TeamCalendarSharing =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * Unlike the neighbouring team calendar members, the contact lookups return values by default:
     * false here, and "unavailable" in the next two, so a service without team calendars reports
     * contacts as unverified instead of failing.
     */
    suspend fun isVerifiedTeamCalendarContact(session: MorgaCloudSession, key: String, email: String): Boolean = false
    suspend fun teamCalendarContact(session: MorgaCloudSession, key: String, email: String): TeamCalendarContact =
        TeamCalendarContact("unavailable")
    /**
     * Returns the same "unavailable" string that the default teamCalendarContact wraps, so both
     * defaults agree.
     */
    suspend fun teamCalendarContactStatus(session: MorgaCloudSession, email: String): String = "unavailable"
    /**
     * expected, role and buffers are all nullable here, while shareTeamCalendarWithContact and
     * shareTeamCalendarByAddress require a role and buffers.
     */
    suspend fun setTeamCalendarMember(
        session: MorgaCloudSession,
        key: String,
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun shareTeamCalendarWithContact(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun shareTeamCalendarByAddress(
        session: MorgaCloudSession,
        key: String,
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing =
        throw IllegalStateException("Calendar sharing is unavailable")
    suspend fun enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String): String =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun confirmTeamCalendarPeer(
        session: MorgaCloudSession,
        vaultKey: String,
        code: String,
        calendarId: String
    ): Unit =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    suspend fun rotateTeamCalendarKeys(session: MorgaCloudSession, key: String, id: String): TeamCalendarSharing =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * Not suspending, unlike most members, so metadata can be decoded or renamed outside a
     * coroutine; both defaults throw.
     */
    fun decodeTeamCalendarMetadata(value: String): TeamCalendarSourceMetadata =
        throw IllegalStateException("Teamkalender-Metadaten werden nicht unterst\u00fctzt.")
    fun renameTeamCalendarMetadata(value: String, name: String): String =
        throw IllegalStateException("Teamkalendernamen werden nicht unterst\u00fctzt.")
    /**
     * busy and details are nullable and the result is a Long; writePublicationTimeBuffers has the
     * same shape but requires both strings.
     */
    suspend fun writeTeamCalendarEvent(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String?,
        details: String?
    ): Long =
        throw IllegalStateException("Teamkalender werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * The MorgaTeamOriginalSnapshot returned here is the type that encryptTeamOriginalChanges
     * takes as its snapshot.
     */
    suspend fun readTeamOriginals(
        session: MorgaCloudSession,
        key: String,
        teamId: String
    ): MorgaTeamOriginalSnapshot =
        throw IllegalStateException("Der normale Teamoriginalabruf wird nicht unterst\u00fctzt.")
    /**
     * body is a String, the same type encryptTeamOriginalChanges returns, so its output can be
     * passed here.
     */
    suspend fun writeTeamOriginalChanges(
        session: MorgaCloudSession,
        body: String
    ): String =
        throw IllegalStateException("Die normale Teamoriginal\u00e4nderung wird nicht unterst\u00fctzt.")
    /**
     * Returns the CalendarPublicationTarget that publishExistingCalendar takes as its target.
     */
    suspend fun prepareCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String
    ): CalendarPublicationTarget =
        throw IllegalStateException("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * separate defaults to false; Kotlin does not let overriding functions redeclare default
     * values, so these defaults hold for every implementation.
     */
    suspend fun publishExistingCalendar(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        name: String,
        events: List<CalendarEvent>,
        separate: Boolean = false,
        sourceOrigin: String = ""
    ): TeamCalendarSummary =
        throw IllegalStateException("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * expected is a Long here, whereas in setTeamCalendarMember it is a nullable TeamCalendarRole.
     */
    suspend fun setPublicationSharedBuffers(
        session: MorgaCloudSession,
        key: String,
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing =
        throw IllegalStateException("Gemeinsame Kalenderpuffer sind nicht verf\u00fcgbar.")
    suspend fun writePublicationTimeBuffers(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        busy: String,
        details: String
    ): Long =
        throw IllegalStateException("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * Has no default; the MorgaVaultCipher it returns is the type updateVault takes.
     */
    suspend fun encryptVault(vaultId: String, plaintext: String, vaultKey: String): MorgaVaultCipher
    suspend fun plaintextHash(plaintext: String): String
    /**
     * Opening with a key and opening with a password both have no default and both return
     * MorgaOpenedVault.
     */
    suspend fun openVaultWithKey(vault: MorgaRemoteVault, vaultKey: String): MorgaOpenedVault
    /**
     * Not suspending; the default returns null, so any caller must accept a missing token.
     */
    fun prepareRefreshToken(): String? = null
    suspend fun openVaultWithPassword(vault: MorgaRemoteVault, password: String): MorgaOpenedVault
    /**
     * Returns a String, the same type the vaultKey parameters elsewhere take; the default throws.
     */
    suspend fun unwrapVaultPasswordKey(wrappings: List<MorgaVaultKeyWrapping>, password: String): String =
        throw IllegalStateException("Dieser Dienst unterst\u00fctzt das gezielte Entsperren noch nicht.")
    /**
     * The MorgaPreparedVault returned here is what createVault takes, so preparation precedes
     * creation.
     */
    suspend fun prepareVault(plaintext: String, password: String): MorgaPreparedVault
    /**
     * Has no default and returns a Long.
     */
    suspend fun createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault): Long
    /**
     * The result is nullable, so callers must check for null before passing it to openVaultWithKey
     * or openVaultWithPassword; updateVault below it also has no default.
     */
    suspend fun downloadVault(session: MorgaCloudSession): MorgaRemoteVault?
    suspend fun updateVault(
        session: MorgaCloudSession,
        expectedRevision: Long,
        cipher: MorgaVaultCipher
    ): Long
    /**
     * limit defaults to 500. The default body echoes sinceRevision unchanged: called with 42, it
     * returns an empty batch built from 42 and false.
     */
    suspend fun downloadSyncRecords(
        session: MorgaCloudSession,
        sinceRevision: Long,
        limit: Int = 500
    ): MorgaSyncBatch = MorgaSyncBatch(emptyList(), sinceRevision, false)
    /**
     * Both push members default to throwing; pushCalendarSyncRecords also takes
     * expectedCalendarRevision.
     */
    suspend fun pushSyncRecords(
        session: MorgaCloudSession,
        changes: List<MorgaSyncChange>
    ): MorgaSyncApplyResult = throw IllegalStateException("Der verschlüsselte Einzeldatensatz-Sync wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun pushCalendarSyncRecords(
        session: MorgaCloudSession,
        expectedCalendarRevision: Long,
        changes: List<MorgaSyncChange>
    ): MorgaSyncApplyResult = throw IllegalStateException("Der atomare Kalender-Upload wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * query defaults to an empty map, and body and changes to null, so a plain request needs only
     * session, method and endpoint.
     */
    suspend fun hostedDavRequest(
        session: MorgaCloudSession,
        method: String,
        endpoint: String,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        changes: List<MorgaSyncChange>? = null
    ): String = throw IllegalStateException("Gehostetes DAV wird von diesem Cloud-Dienst nicht unterst\u00fctzt.")
    /**
     * The MorgaDavTeamSnapshot returned here is the snapshot type encryptHostedDavTeamChanges
     * takes.
     */
    suspend fun readHostedDavTeam(
        session: MorgaCloudSession,
        key: String,
        collectionId: String,
        epoch: Long,
        teamId: String
    ): MorgaDavTeamSnapshot = throw IllegalStateException("Der gezielte Teamabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * source is nullable and metadata defaults to null, whereas encryptTeamOriginalChanges
     * requires a source and gives metadata no default.
     */
    suspend fun encryptHostedDavTeamChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange? = null
    ): String = throw IllegalStateException("Die Teamkohorten-Verschlüsselung wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * expectedSyncRevision is nullable and has no default, so callers must pass it or null
     * explicitly.
     */
    suspend fun hostedDavRecords(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        after: Long,
        limit: Int,
        expectedSyncRevision: Long?
    ): MorgaDavPrivatePage = throw IllegalStateException("Der gezielte DAV-Datensatzabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * File download and upload are addressed only by the query map; the download returns a
     * MorgaVaultCipher and the upload takes one.
     */
    suspend fun downloadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>
    ): MorgaVaultCipher = throw IllegalStateException("Der gezielte DAV-Dateiabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun uploadHostedDavFile(
        session: MorgaCloudSession,
        query: Map<String, String>,
        cipher: MorgaVaultCipher
    ): Unit = throw IllegalStateException("Die gezielte DAV-Dateisicherung wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * The result is nullable, yet the default throws rather than returning null.
     */
    suspend fun getHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        id: String
    ): MorgaVaultCipher? = throw IllegalStateException("Der gezielte Teamdateiabruf wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * Takes both epoch and teamEpoch as Longs, beside the collection and team ids.
     */
    suspend fun putHostedDavTeamFile(
        session: MorgaCloudSession,
        collectionId: String,
        epoch: Long,
        teamId: String,
        teamEpoch: Long,
        cipher: MorgaVaultCipher
    ): Unit = throw IllegalStateException("Die gezielte Teamdateisicherung wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * Its String result matches the body parameter of writeTeamOriginalChanges.
     */
    suspend fun encryptTeamOriginalChanges(
        session: MorgaCloudSession,
        key: String,
        snapshot: MorgaTeamOriginalSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange,
        metadata: TeamCalendarMetadataChange?
    ): String = throw IllegalStateException("Die normale Teamoriginaländerung wird nicht unterstützt.")
    /**
     * The original and source formats each pair an encrypt and an open member over the same
     * recordId and vaultKey; all four default to throwing.
     */
    suspend fun encryptCalendarOriginal(
        recordId: String,
        plaintext: String,
        vaultKey: String
    ): MorgaVaultCipher = throw IllegalStateException("Das Kalenderoriginal-Format wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun openCalendarOriginal(
        recordId: String,
        cipher: MorgaVaultCipher,
        vaultKey: String
    ): String = throw IllegalStateException("Das Kalenderoriginal-Format wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun encryptCalendarSource(recordId: String, plaintext: String, vaultKey: String): MorgaVaultCipher =
        throw IllegalStateException("Das Kalenderquellen-Originalformat wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun openCalendarSource(recordId: String, cipher: MorgaVaultCipher, vaultKey: String): String =
        throw IllegalStateException("Das Kalenderquellen-Originalformat wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun listAdminAccounts(session: MorgaCloudSession): List<MorgaAdminAccount> = throw MorgaAdminFailure("admin_required")
    suspend fun updateAdminAccount(
        session: MorgaCloudSession,
        account: MorgaAdminAccount,
        role: String,
        plan: String
    ): MorgaAdminAccount = throw MorgaAdminFailure("admin_required")
    /**
     * The default returns an empty list rather than throwing.
     */
    suspend fun listKnownDeviceIds(
        session: MorgaCloudSession
    ): List<String> = emptyList()
    /**
     * ownedInventory throws by default, while optionalOwnedInventory returns null, so a caller can
     * use the optional form to probe for support.
     */
    suspend fun ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
        throw IllegalStateException("Die Bestandsinventur wird von diesem Cloud-Dienst nicht unterstützt.")
    suspend fun optionalOwnedInventory(
        session: MorgaCloudSession
    ): MorgaOwnedInventory? = null
    /**
     * Defaults to the same exception message as ownedInventory.
     */
    suspend fun submitOwnedInventory(
        session: MorgaCloudSession,
        submission: MorgaOwnedInventorySubmission
    ): MorgaOwnedInventoryReceipt =
        throw IllegalStateException("Die Bestandsinventur wird von diesem Cloud-Dienst nicht unterstützt.")
    /**
     * The default does nothing, so registering a token never fails on a service without push.
     */
    suspend fun registerPushToken(
        session: MorgaCloudSession,
        token: String
    ): Unit = Unit
    /**
     * Not supported by default: it throws.
     */
    suspend fun calendarAttachmentId(userId: String, base64: String, vaultKey: String): String =
        throw IllegalStateException("Dateispeicher nicht unterstützt.")
    /**
     * The default returns false, while putCalendarAttachment and getCalendarAttachment throw, so
     * an existence check passes quietly but the next upload or fetch fails.
     */
    suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean = false
    suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher): Unit =
        throw IllegalStateException("Dateispeicher nicht unterstützt.")
    suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher? =
        throw IllegalStateException("Dateispeicher nicht unterstützt.")
    /**
     * Takes the same MorgaSyncChange list type as pushSyncRecords.
     */
    suspend fun registerCalendarFileReferences(
        session: MorgaCloudSession,
        collectionId: String,
        records: List<MorgaSyncChange>
    ): Unit = throw IllegalStateException("Die Kalender-Dateizuordnung wird von diesem Dienst nicht unterstützt.")
    /**
     * putTeamCalendarAttachment takes no attachment id, while the get below needs calendarId and
     * id.
     */
    suspend fun putTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, cipher: MorgaVaultCipher): Unit =
        throw IllegalStateException("Teamkalender-Dateispeicher nicht unterstützt.")
    suspend fun getTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, id: String): MorgaVaultCipher? =
        throw IllegalStateException("Teamkalender-Dateispeicher nicht unterstützt.")
    /**
     * Returns a Boolean; by default it throws instead.
     */
    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean =
        throw IllegalStateException("MOrga-Kontolöschung wird von diesem Dienst nicht unterstützt.")
    /**
     * Not suspending, and throws by default with the same message as the other publication
     * members.
     */
    fun calendarPublicationId(session: MorgaCloudSession, key: String, sourceKey: String): String =
        throw IllegalStateException("Kalenderfreigaben werden von diesem Cloud-Dienst nicht unterstützt.")
}
