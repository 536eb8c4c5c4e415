package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's one entry to the MOrga cloud: it keeps the signed-in session in [sessionStore], renews
 * it before it runs out, and ties every call to the account that is signed in now, so that a
 * result arriving after an account switch is never applied to the new account. The vault key
 * stays in [vaultStateStore] only while the vault is unlocked for that account.
 */
class MorgaCloudController internal constructor(
    val service: MorgaCloudService,
    val sessionStore: MorgaCloudSessionStore,
    internal val accountStore: AccountStore,
    val preferencesStore: PreferencesStore,
    val vaultStateStore: MorgaVaultStateStore,
) {
    /**
     * Signs in and keeps the device id of an earlier session of the same account, so the cloud
     * sees one device rather than a new one per sign-in. A different account drops the old vault
     * key.
     */
    suspend fun login(email: String, password: String): MorgaCloudSession = cloudSessionMutex.withLock {
        val previous = sessionStore.load()
        val existingDeviceId = previous?.takeIf { it.email.equals(email.trim(), ignoreCase = true) }?.deviceId
        val session = service.login(email, password, existingDeviceId)
        if (previous?.userId != session.userId) {
            vaultStateStore.clear()
            morgaCloudIdentityChanges.update { it + 1 }
        }
        sessionStore.save(session)
        session
    }

    /**
     * Ends the session on the server, renewed first so an expired access token still revokes the
     * refresh token; the local session is cleared by [clearLocalSession].
     */
    suspend fun logout(session: MorgaCloudSession) {
        val fresh = renewedSession(session)
        service.logout(fresh)
    }

    suspend fun clearLocalSession() = cloudSessionMutex.withLock {
        vaultStateStore.clear()
        sessionStore.clear()
        morgaCloudIdentityChanges.update { it + 1 }
    }

    suspend fun loadSavedSession(): MorgaCloudSession? = sessionStore.load()

    /** Calendar mail (invitations, updates, answers) and the notes' due banner come with Plus, as note reminders do. */
    suspend fun calendarMailAccessAvailable(): Boolean = loadSavedSession()?.let { accountAccessIncludesPlus(it.accountPlan) } == true

    /**
     * The saved session, renewed first when its access token runs out within a minute. Null when
     * nobody is signed in or the cloud asks for a new sign-in (then the local session is gone).
     */
    suspend fun loadFreshSession(): MorgaCloudSession? = cloudSessionMutex.withLock {
        val saved = sessionStore.load() ?: return@withLock null
        if (saved.accessExpiresAtEpochMillis - 60_000L > currentMorgaEpochMillis() && saved.preparedRefreshToken.isEmpty()) {
            return@withLock saved
        }
        try {
            refreshSessionLocked(saved)
        } catch (required: CloudSignInRequired) {
            vaultStateStore.clear()
            sessionStore.clear()
            morgaCloudIdentityChanges.update { it + 1 }
            null
        }
    }

    /**
     * Saves the prepared refresh token before sending it: when the answer is lost, the next
     * attempt repeats the same pair and the cloud accepts it again.
     */
    internal suspend fun refreshPreparedSession(session: MorgaCloudSession, prepared: String): MorgaCloudSession {
        val pending = session.copy(preparedRefreshToken = prepared)
        sessionStore.saveDuringRefresh(pending)
        val refreshed = service.refresh(pending).copy(preparedRefreshToken = "")
        sessionStore.saveDuringRefresh(refreshed)
        return refreshed
    }

    internal suspend fun refreshLegacySession(session: MorgaCloudSession): MorgaCloudSession =
        service.refresh(session).also { sessionStore.saveDuringRefresh(it) }

    /** Throws when another account was signed in meanwhile, so its data is not mixed with this one's. */
    /** [session]'s account with its session renewed, so an expired access token still acts. */
    private suspend fun renewedSession(session: MorgaCloudSession): MorgaCloudSession =
        (loadFreshSession() ?: throw CloudSignInRequired())
            .also { check(it.userId == session.userId) { "Das MOrga-Konto wurde inzwischen gewechselt." } }

    suspend fun requireCurrentAccount(session: MorgaCloudSession) {
        check(sessionStore.load()?.userId == session.userId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
    }

    suspend fun isVaultUnlocked(session: MorgaCloudSession): Boolean =
        vaultStateStore.load()?.userId == session.userId

    /** The plan and role the cloud reports now; the saved session keeps the plan for offline use. */
    suspend fun refreshAccountMembership(): MorgaAccountMembership? {
        val session = loadFreshSession() ?: return null
        val membership = service.accountMembership(session).copy(userId = session.userId)
        cloudSessionMutex.withLock {
            val saved = sessionStore.load()
            if (saved?.userId == session.userId && saved.accountPlan != membership.plan) {
                sessionStore.save(saved.copy(accountPlan = membership.plan))
            }
        }
        return membership
    }

    /** Deletes the account in the cloud, then everything this device keeps of it. */
    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean {
        val fresh = renewedSession(session)
        val deleted = service.deleteAccount(fresh, password)
        clearLocalSession()
        return deleted
    }

    suspend fun registerPushToken(token: String): Boolean {
        val session = loadFreshSession() ?: return false
        service.registerPushToken(session, token)
        return true
    }

    /** Asks the platform for a push token; it arrives later through [registerPushToken]. */
    suspend fun registerCurrentPlatformPushToken(): Boolean {
        loadFreshSession() ?: return false
        return requestPlatformPushRegistration()
    }

    /**
     * Syncs the notes of [repository] with the cloud's record log, encrypted with the vault key.
     * Notes sync is part of the "abo" plan only: the plan is the one the cloud sent with the
     * session, so a device cannot raise it, and any other plan is refused before anything is sent.
     */
    suspend fun synchronizeNotes(repository: NotesRepository): CollectionSyncResult {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        check(session.accountPlan == "abo") { "Die Notizsynchronisation ist im MOrga-Abo enthalten." }
        check(repository.scope == session.userId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
        val vault = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Der MOrga-Tresor ist gesperrt.")
        return repository.synchronize(
            MorgaCloudCollectionTransport(ownedSyncAnnotations(session) { emptyList() }, this, session, vault.vaultKey) { record, plaintext ->
                NotesCodec.decode(record.type, record.id, plaintext)
            },
        )
    }

    suspend fun listAdminAccounts(actorUserId: String): List<MorgaAdminAccount> =
        service.listAdminAccounts(actorSession(actorUserId))

    suspend fun updateAdminAccount(
        actorUserId: String,
        account: MorgaAdminAccount,
        role: String,
        plan: String,
    ): MorgaAdminAccount = service.updateAdminAccount(actorSession(actorUserId), account, role, plan)

    suspend fun adminTranslations(actorUserId: String): MorgaTranslationSnapshot =
        service.adminTranslations(actorSession(actorUserId))

    /** Null values reset the key to the built-in texts. */
    suspend fun updateTranslation(
        actorUserId: String,
        revision: Long,
        key: String,
        values: Map<String, String>?,
    ): MorgaTranslationSnapshot = service.updateTranslation(actorSession(actorUserId), revision, key, values.orEmpty())

    /**
     * Opens the account's vault with the password, or creates it from this device's settings when
     * the account has none yet. On a first unlock the vault's values win, while mail accounts that
     * only this device knows are added to the vault. The team identity key derives from the vault
     * key, so it is published here: owners can then share calendars with this account.
     */
    suspend fun initializeVault(session: MorgaCloudSession, password: String): MorgaVaultSyncResult =
        cloudVaultSyncMutex.withLock {
            // The session renewed as the other calls do; the rest of the unlock works with it.
            val session = renewedSession(session)
            val local = localVaultSnapshot()
            val remote = service.downloadVault(session)
            if (remote == null) {
                val plaintext = MorgaVaultPayloadCodec.encode(local.forVault())
                val prepared = service.prepareVault(plaintext, password)
                val revision = service.createVault(session, prepared)
                vaultStateStore.save(
                    MorgaVaultState(session.userId, prepared.cipher.vaultId, prepared.vaultKey, revision, prepared.plaintextHash, plaintext),
                )
                service.enableTeamCalendarIdentity(session, prepared.vaultKey)
                return@withLock MorgaVaultSyncResult(session, local, revision, "cloud.vault_created")
            }
            openVault(session, remote, service.openVaultWithPassword(remote, password), local)
        }

    /** A first unlock of the existing vault on this device: the vault's values win, this device's unknown mail accounts are added. */
    private suspend fun openVault(
        session: MorgaCloudSession,
        remote: MorgaRemoteVault,
        opened: MorgaOpenedVault,
        local: MorgaVaultSnapshot,
    ): MorgaVaultSyncResult {
        val vault = MorgaVaultPayloadCodec.decode(opened.plaintext)
        val known = vault.accounts.map { it.accountKey() }.toSet()
        val base = local.copy(accounts = local.accounts.filter { it.accountKey() in known })
        val state = MorgaVaultState(session.userId, remote.cipher.vaultId, opened.vaultKey, remote.revision, opened.plaintextHash)
        vaultStateStore.save(state)
        service.enableTeamCalendarIdentity(session, opened.vaultKey)
        return mergeVault(session, state, remote, vault, base, local, emptyMap())
            .copy(messageKey = "cloud.vault_unlocked")
    }

    /**
     * Brings the unlocked vault and this device together: values changed on one side only win,
     * values changed on both raise [VaultSyncConflict] unless [decisions] holds a choice for that
     * key and vault revision.
     */
    suspend fun synchronizeVault(
        session: MorgaCloudSession,
        decisions: Map<String, VaultConflictResolution> = emptyMap(),
    ): MorgaVaultSyncResult = cloudVaultSyncMutex.withLock {
        val fresh = renewedSession(session)
        val state = vaultStateStore.load()?.takeIf { it.userId == fresh.userId } ?: error("cloud.vault_locked")
        val remote = service.downloadVault(fresh) ?: error("cloud.vault_missing")
        val vault = MorgaVaultPayloadCodec.decode(service.openVaultWithKey(remote, state.vaultKey).plaintext)
        val local = localVaultSnapshot()
        val base = state.baseline?.let(MorgaVaultPayloadCodec::decode) ?: vault
        mergeVault(fresh, state, remote, vault, base, local, decisions)
    }

    /** The automatic sync's step: nothing when nobody is signed in; no vault work while it is locked. */
    suspend fun syncVault(decisions: Map<String, VaultConflictResolution>): VaultSyncOutcome? {
        val session = loadSavedSession() ?: return null
        if (!isVaultUnlocked(session)) return VaultSyncOutcome(session.userId)
        return try {
            val result = synchronizeVault(session, decisions)
            VaultSyncOutcome(session.userId, result.snapshot.takeIf { result.messageKey == "cloud.vault_pulled" })
        } catch (conflict: VaultSyncConflict) {
            VaultSyncOutcome(session.userId, conflict = conflict)
        }
    }

    /** The settings kept on this device only; null while nobody is signed in. */
    suspend fun localVaultPreferences(): Set<VaultPreference>? {
        val session = loadSavedSession() ?: return null
        return VaultPreferencePolicy.load(preferencesStore, session.userId).local
    }

    /**
     * A setting taken back from device-only follows the vault again at the next sync, so the
     * device does not push its own value over the vault's.
     */
    suspend fun setLocalVaultPreference(key: VaultPreference, local: Boolean) {
        val session = loadSavedSession() ?: throw CloudSignInRequired()
        val policy = VaultPreferencePolicy.load(preferencesStore, session.userId)
        val next = if (local) {
            policy.copy(local = policy.local + key, followVault = policy.followVault - key)
        } else {
            policy.copy(local = policy.local - key, followVault = policy.followVault + key)
        }
        next.save(preferencesStore, session.userId)
        vaultPreferenceRevision.update { it + 1 }
        vaultSyncRequests.tryEmit(Unit)
    }

    /**
     * Merges, sends the vault's new content when it changed (the revision check makes a parallel
     * change fail rather than be lost), then applies the result to this device.
     */
    private suspend fun mergeVault(
        session: MorgaCloudSession,
        state: MorgaVaultState,
        remote: MorgaRemoteVault,
        vault: MorgaVaultSnapshot,
        base: MorgaVaultSnapshot,
        local: MorgaVaultSnapshot,
        decisions: Map<String, VaultConflictResolution>,
    ): MorgaVaultSyncResult {
        val policy = VaultPreferencePolicy.load(preferencesStore, session.userId)
        val merge = VaultSnapshotMerge(remote.revision, decisions)
        val merged = MorgaVaultSnapshot(
            accounts = mergeVaultAccounts(merge, base.accounts, local.accounts, vault.accounts),
            activeEmailAddress = merge.choose("active", base.activeEmailAddress, local.activeEmailAddress, vault.activeEmailAddress),
            preferences = merge.preferences(base.preferences, local.preferences, vault.preferences, policy),
            cardDavAccounts = vault.cardDavAccounts,
        ).forVault()
        var revision = remote.revision
        val plaintext = MorgaVaultPayloadCodec.encode(merged)
        if (merged != vault) {
            revision = service.updateVault(session, remote.revision, service.encryptVault(state.vaultId, plaintext, state.vaultKey))
        }
        val applied = merged.copy(
            activeEmailAddress = merged.activeEmailAddress.ifBlank { local.activeEmailAddress },
            preferences = merged.preferences.withDevicePreferences(local.preferences, policy),
        )
        val changed = applied != local
        finishKnownVaultSync(changed, session, local, applied, policy)
        vaultStateStore.save(state.copy(revision = revision, plaintextHash = service.plaintextHash(plaintext), baseline = plaintext))
        val messageKey = when {
            changed -> "cloud.vault_pulled"
            merged != vault -> "cloud.vault_pushed"
            else -> "cloud.vault_current"
        }
        return MorgaVaultSyncResult(session, applied, revision, messageKey)
    }

    /** Each mail account is merged as a whole, keyed by its account key. */
    private fun mergeVaultAccounts(
        merge: VaultSnapshotMerge,
        base: List<AccountDraft>,
        local: List<AccountDraft>,
        remote: List<AccountDraft>,
    ): List<AccountDraft> {
        val baseByKey = base.associateBy { it.accountKey() }
        val localByKey = local.associateBy { it.accountKey() }
        val remoteByKey = remote.associateBy { it.accountKey() }
        return (remoteByKey.keys + localByKey.keys).mapNotNull { key ->
            merge.choose(
                "account:${secureStorageKeyHash(key)}",
                baseByKey[key],
                localByKey[key],
                remoteByKey[key],
                (localByKey[key] ?: remoteByKey[key])?.emailAddress,
            )
        }
    }

    private suspend fun localVaultSnapshot(): MorgaVaultSnapshot = MorgaVaultSnapshot(
        accounts = accountStore.list(),
        activeEmailAddress = accountStore.load()?.emailAddress.orEmpty(),
        preferences = preferencesStore.load(),
    )

    /** Device calendars stay on the device. */
    private fun MorgaVaultSnapshot.forVault(): MorgaVaultSnapshot =
        copy(preferences = preferences.withoutDeviceCalendarSelections())

    /**
     * Writes only when the device still holds what the merge started from; otherwise the next
     * sync merges again with the newer values.
     */
    internal suspend fun applyVaultSnapshot(userId: String, local: MorgaVaultSnapshot, applied: MorgaVaultSnapshot) {
        check(sessionStore.load()?.userId == userId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
        check(accountStore.applyVaultAccounts(local.accounts, applied.accounts)) { "cloud.vault_device_changed" }
        check(preferencesStore.saveIfUnchanged(local.preferences, applied.preferences)) { "cloud.vault_device_changed" }
        applied.accounts.firstOrNull { it.emailAddress.equals(applied.activeEmailAddress, ignoreCase = true) }
            ?.takeIf { it.supportsMail() && applied.activeEmailAddress != local.activeEmailAddress }
            ?.let { accountStore.select(it.accountKey()) }
    }

    /**
     * Team calendar calls need the vault key: calendar keys derive from it, and the cloud only
     * ever sees what is encrypted with them.
     */
    internal suspend fun teamAccess(): Pair<MorgaCloudSession, String> {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val state = vaultStateStore.load()?.takeIf { it.userId == session.userId } ?: error("cloud.vault_locked")
        return session to state.vaultKey
    }

    suspend fun createTeamCalendar(id: String, name: String): TeamCalendarSummary {
        val (session, key) = teamAccess()
        return service.createTeamCalendar(session, key, id, name)
    }

    suspend fun teamCalendarSharing(id: String): TeamCalendarSharing {
        val (session, key) = teamAccess()
        return service.teamCalendarSharing(session, key, id)
    }

    /**
     * The role the page showed goes along, so a change another device made meanwhile fails
     * instead of being overwritten. A null next role removes the member.
     */
    suspend fun setTeamCalendarMember(
        websiteId: String,
        targetUserId: String,
        currentRole: TeamCalendarRole?,
        nextRole: TeamCalendarRole?,
        changedBuffers: CalendarShareTimeBuffers?,
    ): TeamCalendarSharing {
        val (session, key) = teamAccess()
        return service.setTeamCalendarMember(session, key, websiteId, targetUserId, currentRole, nextRole, changedBuffers)
    }

    /** An empty replacement means the recipient's identity is taken as the cloud knows it. */
    suspend fun shareTeamCalendarByAddress(
        teamCalendarId: String,
        address: String,
        replacement: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?,
    ): TeamCalendarSharing {
        val (session, key) = teamAccess()
        return service.shareTeamCalendarByAddress(
            session, key, teamCalendarId, address, replacement, role, buffers ?: CalendarShareTimeBuffers(),
        )
    }

    suspend fun setPublicationSharedBuffers(
        teamCalendarId: String,
        expectedSharedBufferRevision: Long,
        buffers: CalendarShareTimeBuffers,
    ): TeamCalendarSharing {
        val (session, key) = teamAccess()
        return service.setPublicationSharedBuffers(session, key, teamCalendarId, expectedSharedBufferRevision, buffers)
    }

    /**
     * Writes one event of a team calendar this account may edit (a null [event] deletes it)
     * against the [revision] the caller last read, so a change another member made meanwhile
     * fails instead of being overwritten. Busy time and details go encrypted apart: busy-role
     * members get the first only. A calendar kept as originals takes its writes through the
     * originals editor (writeTeamCalendarEventOrConfirm chooses).
     */
    suspend fun writeTeamCalendarEvent(calendarId: String, recordId: String, revision: Long, event: CalendarEvent?): Long =
        withAuthentication { session, key ->
            writeTeamCalendarEventOrConfirm(session, key, false, revision, event, calendarId, recordId, null)
        }

    /**
     * Writes one event of a team calendar kept as originals through its originals editor: the
     * event's original file is published and the team's index rewritten in one commit. A null
     * [event] removes the record (or, with [occurrence], that occurrence of a series); [sender]
     * is the attendee whose answer is taken in; [confirmCreateOnFailure] answers a repeated
     * create of an unchanged event with the stored state.
     */
    internal suspend fun writeTeamOriginal(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        recordId: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        sender: String? = null,
        confirmCreateOnFailure: Boolean = false,
    ): TeamCalendarOriginalEditResult {
        val editor = normalTeamOriginalEditor(
            service, session, key, calendarId, CalendarOriginalDocuments(platformSecureTextStorage()),
        ) { requireCurrentAccount(session) }
        return WriteTeamOriginalEditorAction(recordId, revision, event, occurrence, sender, confirmCreateOnFailure)(editor)
    }

    /**
     * Runs [editor] on the originals editor of team calendar [teamId], or [calendars] on its
     * hosted-DAV engine where this account serves the calendar over DAV, so DAV clients' versions
     * are compared before the originals change.
     */
    internal suspend fun <T> withTeamOriginalActor(
        session: MorgaCloudSession,
        key: String,
        teamId: String,
        editor: suspend (TeamCalendarOriginalEditor) -> T,
        calendars: suspend (MorgaHostedDavTeamCalendars) -> T,
    ): T {
        val inventory = service.optionalOwnedInventory(session)
        val served = inventory?.collections?.singleOrNull {
            it.kind == "calendar" && it.teamCalendarId == teamId && it.isHostedDavAvailable(session.accountPlan)
        }
        if (inventory != null && served != null) {
            return calendars(hostedDavEngines(session, key, inventory).teamCalendars(served.id, served.keyEpoch))
        }
        return editor(
            normalTeamOriginalEditor(service, session, key, teamId, CalendarOriginalDocuments(platformSecureTextStorage())) {
                requireCurrentAccount(session)
            },
        )
    }

    /**
     * Moves (or, with a null [proposal], removes) a team event dragged in the week grid, against
     * the revision [expected] was read at, so a change another member made meanwhile fails as a
     * [CalendarGridConflict]. [sendUpdate] raises the series sequence for the attendees.
     */
    suspend fun commitTeamCalendarGridEdit(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        sendUpdate: Boolean,
    ): TeamCalendarGridCommit = withAuthentication(CommitTeamCalendarGridEdit(expected, this, proposal, sendUpdate)::invoke)

    /**
     * Takes an attendee's REPLY to an event of a team calendar into its record; [organizer] is
     * the mail account that received it. False leaves the mail to be tried again.
     */
    suspend fun applyTeamCalendarReply(
        target: TeamInvitationTarget,
        organizer: String,
        signal: CalendarMailSignal,
    ): Boolean = withAuthentication(TeamCalendarReplyApplication(signal, target, this, organizer)::invoke)

    /** After a member left, new calendar keys keep them from reading what is written next. */
    suspend fun rotateTeamCalendarKeys(id: String): TeamCalendarSharing {
        val (session, key) = teamAccess()
        return service.rotateTeamCalendarKeys(session, key, id)
    }

    /**
     * The team calendars and publications this account owns or was given; empty [ids] reads all of
     * them. Events come only for the calendars in [selected], so a settings page listing the
     * calendars does not download every event.
     */
    suspend fun readTeamCalendars(
        ids: List<String> = emptyList(),
        selected: List<String> = emptyList(),
    ): List<TeamCalendarFeed> {
        val (session, key) = teamAccess()
        return service.readTeamCalendars(session, key, ids, selected)
    }

    /**
     * The feeds for callers that already hold the session and the vault key; a calendar kept as
     * originals comes with its events read from their original files.
     */
    internal suspend fun readTeamCalendarFeeds(
        session: MorgaCloudSession,
        key: String,
        ids: List<String>,
        selected: List<String>,
    ): List<TeamCalendarFeed> = hydrateTeamCalendarFeeds(
        service, session, service.readTeamCalendars(session, key, ids, selected),
        CalendarOriginalDocuments(platformSecureTextStorage()), getCalendarOriginalsEnabled(),
    ) { requireCurrentAccount(session) }

    /**
     * The feeds the calendar workspace shows: this account's own publications are its own
     * calendars already, except device publications another device made.
     */
    suspend fun readCalendarWorkspaceFeeds(ids: List<String>, selected: List<String>): List<TeamCalendarFeed> {
        val (session, key) = teamAccess()
        val device = calendarPublicationDeviceToken(session.deviceId)
        return readTeamCalendarFeeds(session, key, ids, selected).filter { it.isAvailableInCalendarWorkspace(device) }
    }

    /** A team event with its cloud-stored attachments read back, so the invitation mail carries the files. */
    suspend fun loadTeamCalendarInvitationFiles(calendarId: String, event: CalendarEvent): CalendarEvent =
        TeamCalendarAttachmentSync(service, teamAccess().first, calendarId).hydrate(event)

    /** Device calendars this account published from its other devices (the calendar settings list them apart). */
    suspend fun readOtherDeviceCalendarPublications(): List<TeamCalendarFeed> {
        val (session, key) = teamAccess()
        val device = calendarPublicationDeviceToken(session.deviceId)
        return readTeamCalendarFeeds(session, key, emptyList(), emptyList())
            .filter { it.role == "owner" && it.isDevicePublicationFromAnotherDevice(device) }
    }

    /** The publication of a calendar source as the cloud has it now (revision 0: not published). */
    suspend fun calendarPublicationTarget(sourceId: String, deviceScoped: Boolean): CalendarPublicationTarget {
        val (session, key) = teamAccess()
        return findCalendarPublication(session, key, sourceId, deviceScoped)
    }

    /**
     * A device calendar exists once per device, so its publication id takes this device's token:
     * two devices never overwrite each other's copy of "the same" device calendar.
     */
    internal suspend fun findCalendarPublication(
        session: MorgaCloudSession,
        key: String,
        sourceId: String,
        deviceScoped: Boolean,
    ): CalendarPublicationTarget = service.prepareCalendarPublication(
        session,
        key,
        if (deviceScoped) "$sourceId\u001f${calendarPublicationDeviceToken(session.deviceId)}" else sourceId,
    )

    /** Where a publication comes from, as other devices read it from the feed. */
    internal fun publicationSourceOrigin(session: MorgaCloudSession, sourceId: String): String = when {
        sourceId.isDeviceCalendarSource() -> "device:${calendarPublicationDeviceToken(session.deviceId)}"
        sourceId.isMorgaLocalCalendarSource() -> "morga"
        else -> ""
    }

    /** Sends the current events of an already published [source] again; nothing for another account. */
    suspend fun refreshCalendarPublication(userId: String, source: TeamCalendarPublicationSource) {
        val (session, key) = teamAccess()
        CalendarPublicationRefresh(userId, this, source)(session, key)
    }

    /**
     * The links between invitation series and calendar events travel in the record log like the
     * notes, encrypted with the vault key, and only with the "abo" plan the cloud sent.
     */
    suspend fun synchronizeCalendarSeriesLinks(repository: CalendarSeriesLinkRepository): CollectionSyncResult {
        val (session, key) = recordAccess(repository.scope, "Die Kalendersynchronisation ist im MOrga-Abo enthalten.")
        return repository.synchronize(
            MorgaCloudCollectionTransport(ownedSyncAnnotations(session) { emptyList() }, this, session, key) { _, plaintext ->
                CalendarSeriesLink.decode(plaintext)
            },
        )
    }

    /**
     * Syncs the app's own calendars (MOrga calendars and the device calendars chosen for the
     * cloud) with the record log, encrypted with the vault key, each event named in the owned
     * inventory under its calendar. Like the notes it is part of the "abo" plan the cloud sent.
     * A sync that only follows a save or runs in the background is skipped when nobody is signed
     * in, the plan lacks it or the vault is locked; a [force]d one was asked for, so it says why,
     * and it first queues the local events kept before the sign-in.
     */
    suspend fun synchronizeCalendarEvents(eventStore: CalendarEventStore, force: Boolean = false): CollectionSyncResult? {
        val saved = loadFreshSession()
        if (!force && (saved == null || saved.accountPlan != "abo" || !isVaultUnlocked(saved))) return null
        val (session, key) = recordAccess(saved?.userId.orEmpty(), "Die Kalendersynchronisation ist im MOrga-Abo enthalten.")
        if (force) eventStore.queueLocalCalendarsForSync(session.userId)
        // The store checks every record as it takes it, so the transport has nothing to add.
        val annotations = ownedSyncAnnotations(session) { emptyList() }
        var transport: CollectionTransport = MorgaCloudCollectionTransport(annotations, this, session, key) { _, _ -> }
        if (eventStore is EncryptedCalendarEventStore) {
            // Events kept with their original file travel in their own format, as one group.
            val guard: suspend () -> Unit = { requireCurrentAccount(session) }
            val download = CalendarOriginalDownloadTransport(
                transport, service, session, key, eventStore.originalDocuments, requireCurrentAccount = guard,
            )
            transport = CalendarOriginalUploadTransport(download, service, session, key, eventStore, requireCurrentAccount = guard)
                .withInventoryAnnotations(annotations)
        }
        return eventStore.synchronizeCloud(
            session.userId,
            transport,
            preferencesStore.load().syncedDeviceCalendarIds.toSet(),
            ensureDefaultCalendar = true,
        )
    }

    /**
     * Tells the cloud which collection each of this account's records belongs to (the owned
     * inventory), read from the whole record log: hosted DAV serves only collections the
     * inventory names, and a record the inventory misses stays out of reach. The callers run it
     * right after syncing [calendarStore] and [books], so the log holds what this device has;
     * [books] says which address books are bound to a CardDAV source. Owned team calendars keep
     * the collection the cloud lists for them. Null when the cloud has no inventory.
     */
    suspend fun prepareOwnedInventory(calendarStore: CalendarEventStore, books: AddressBookRepository): MorgaOwnedInventory? {
        val (session, key) = recordAccess(books.scope, "Cloud-Adressbücher sind im MOrga-Abo enthalten.")
        check(calendarStore.snapshot().cloudUserId.let { it.isEmpty() || it == session.userId }) {
            "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
        }
        val plain = MorgaCloudCollectionTransport(ownedSyncAnnotations(session) { emptyList() }, this, session, key) { _, _ -> }
        // Events kept with their original file (a DAV client's write among them) are read in their own format.
        val transport = if (calendarStore !is EncryptedCalendarEventStore) plain
        else CalendarOriginalDownloadTransport(plain, service, session, key, calendarStore.originalDocuments) { requireCurrentAccount(session) }
        val owned = setOf("contact.addressbook", "contact.card", "calendar.source", "calendar.event")
        return cloudOwnedInventoryMutex.withLock {
            val server = service.optionalOwnedInventory(session) ?: return@withLock null
            val records = collectOwnedInventoryRecords(server.recordRevision) { transport.pull(it) }
                .filter { it.type in owned }
                .map { MorgaDecodedInventoryRecord(it, if (it.deleted) "" else transport.decode(it)) }
            val teams = service.listOwnedTeamCalendars(session, key).map { team ->
                server.collections.firstOrNull { it.teamCalendarId == team.id }
                    ?: MorgaOwnedCollection(newCalendarRecordId(), "calendar", "morga", teamCalendarId = team.id)
            }
            val bound = books.books().filter { it.source != null }.map { it.id }.toSet()
            val plan = planOwnedInventory(server, records, bound, teams, newCalendarRecordId())
            submitOwnedInventoryDurably(session.userId, plan, ownedInventoryOperations) { submission ->
                requireCurrentAccount(session)
                service.submitOwnedInventory(session, submission).also { requireCurrentAccount(session) }
            }
            service.ownedInventory(session)
        }
    }

    /** A submission waiting for its answer survives a restart, see [EncryptedMorgaOwnedInventoryOperationStore]. */
    private val ownedInventoryOperations by lazy { EncryptedMorgaOwnedInventoryOperationStore(platformSecureTextStorage()) }

    /** Names each synced record's collection in the owned inventory; [books] are the address books it may belong to. */
    private fun ownedSyncAnnotations(session: MorgaCloudSession, books: suspend () -> List<AddressBook>) =
        MorgaOwnedSyncAnnotations(service, session, { ownedInventoryOperations }, books) { requireCurrentAccount(session) }

    /** The record log needs the "abo" plan, the account of [scope] and the unlocked vault. */
    private suspend fun recordAccess(scope: String, planMessage: String): Pair<MorgaCloudSession, String> {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        check(session.accountPlan == "abo") { planMessage }
        check(scope == session.userId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
        val vault = vaultStateStore.load()?.takeIf { it.userId == session.userId }
            ?: error("Der MOrga-Tresor ist gesperrt.")
        return session to vault.vaultKey
    }

    /**
     * The hosted-DAV access calls (credentials, which collections are served) for the signed-in
     * account; each request first checks that it is still the current one. The plan check is the
     * cloud's: it serves DAV only to the plans that include it.
     */
    suspend fun hostedDavAccess(): MorgaHostedDavClient {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        return MorgaHostedDavClient(service, session) { requireCurrentAccount(session) }
    }

    /**
     * Brings the address books served over hosted DAV (the inventory's DAV-enabled collections)
     * together with this device: what a DAV client wrote comes in, this device's changes go out,
     * and a card changed on both sides comes back as a conflict to review. Null while nobody is
     * signed in or the vault is locked. The app's own calendars served over DAV go the same way
     * through MorgaHostedDavCalendars, team calendars through their own engine
     * (MorgaHostedDavTeamCalendars), whose conflicts come back as the status's teams.
     */
    suspend fun synchronizeHostedDavSelected(): MorgaHostedDavStatus? {
        val session = loadFreshSession() ?: return null
        val key = vaultStateStore.load()?.takeIf { it.userId == session.userId }?.vaultKey ?: return null
        val identity = morgaCloudIdentityChanges.value
        val inventory = service.optionalOwnedInventory(session) ?: return null
        val books = defaultAddressBookRepository(session.userId)
        val conflicts = mutableListOf<MorgaDavContactConflict>()
        val calendars = mutableListOf<MorgaDavCalendarConflict>()
        val teams = mutableListOf<MorgaDavTeamConflict>()
        val failed = mutableSetOf<String>()
        val engines = hostedDavEngines(session, key, inventory, books)
        for (collection in inventory.collections.filter { it.kind == "calendar" && it.isHostedDavAvailable(session.accountPlan) }) {
            try {
                if (collection.teamCalendarId != null) {
                    teams += engines.teamCalendars(collection.id, collection.keyEpoch).synchronize().conflicts
                } else {
                    calendars += engines.calendars(collection.id, collection.keyEpoch).synchronize().conflicts
                }
            } catch (error: kotlin.coroutines.cancellation.CancellationException) {
                throw error
            } catch (_: Exception) {
                failed += collection.id
            }
        }
        for (collection in inventory.collections.filter { it.kind == "addressbook" && it.isHostedDavAvailable(session.accountPlan) }) {
            try {
                conflicts += engines.contacts(collection.id, collection.keyEpoch).synchronize().conflicts
            } catch (error: kotlin.coroutines.cancellation.CancellationException) {
                throw error
            } catch (_: Exception) {
                failed += collection.id
            }
        }
        return MorgaHostedDavStatus(session.userId, identity, conflicts, calendars, failed, teams).also { morgaHostedDavStatus.value = it }
    }

    /** Settles a reviewed card conflict with the chosen side, then synchronizes the served books again. */
    suspend fun resolveHostedDavContactConflict(conflict: MorgaDavContactConflict, choice: MorgaDavConflictResolution) {
        servedContacts(conflict).resolve(conflict, choice)
        synchronizeHostedDavSelected()
    }

    /** A card whose DAV copy moved to another book: kept as a new card of the book, taken from [source]. */
    suspend fun copyMovedHostedDavContact(conflict: MorgaDavContactConflict, source: MorgaDavCopySource): MorgaDavCopyResult =
        servedContacts(conflict).copyMoved(conflict, source)

    /** A card whose DAV copy moved to another book: this device's copy is dropped, as the move says. */
    suspend fun discardMovedLocalContact(conflict: MorgaDavContactConflict) {
        servedContacts(conflict).discardMovedLocal(conflict)
        synchronizeHostedDavSelected()
    }

    /** A card whose DAV copy moved to another book: the moved DAV resource is retired here; the engine syncs the book again. */
    suspend fun discardMovedHostedDavContact(conflict: MorgaDavContactConflict) {
        servedContacts(conflict).discardMovedDav(conflict)
    }

    /** The engine of the served book a reviewed [conflict] came from, for the same key epoch only. */
    private suspend fun servedContacts(conflict: MorgaDavContactConflict): MorgaHostedDavContacts {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val key = vaultStateStore.load()?.takeIf { it.userId == session.userId }?.vaultKey ?: error("Der MOrga-Tresor ist gesperrt.")
        val inventory = service.optionalOwnedInventory(session)
            ?.takeIf { inventory -> inventory.collections.any { it.id == conflict.collectionId && it.keyEpoch == conflict.epoch } } ?: error("Die DAV-Sammlung ist nicht mehr bekannt.")
        return hostedDavEngines(session, key, inventory).contacts(conflict.collectionId, conflict.epoch)
    }

    /**
     * Serves [collection] over hosted DAV or stops serving it, under the name DAV clients see. The
     * cloud checks the inventory revision the settings read, so a selection made on stale
     * settings fails instead of undoing another device's; the vault state must stay as it was
     * while the selection runs.
     */
    suspend fun selectHostedDavCollection(collection: MorgaOwnedCollection, selected: Boolean, displayName: String): MorgaDavSelection {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val guard = selectHostedDavCollectionKeyGuard { requireCurrentAccount(session) }
        return MorgaHostedDavClient(service, session, guard).select(collection.id, collection.revision, selected, displayName.trim())
    }

    /**
     * Unlocks hosted DAV on a device whose vault is still locked: the cloud hands out the vault
     * key's password wrappings for the served collection's key epoch, the password unwraps the
     * key, and the key must open this account's vault, which then counts as unlocked here.
     */
    suspend fun unlockHostedDavCollection(collectionId: String, epoch: Long, password: String): MorgaVaultSyncResult {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val header = hostedDavAccess().unlockHeader(collectionId, epoch)
        val key = service.unwrapVaultPasswordKey(header.wrappings, password)
        return cloudVaultSyncMutex.withLock {
            requireCurrentAccount(session)
            val remote = service.downloadVault(session)?.takeIf { it.cipher.vaultId == header.vaultId } ?: error("cloud.vault_missing")
            openVault(session, remote, service.openVaultWithKey(remote, key), localVaultSnapshot())
        }
    }

    /**
     * The hosted-DAV engines over [inventory] for the signed-in account: served books on [books],
     * the app's own calendars on its event store; each operation's journal survives a restart.
     */
    private fun hostedDavEngines(
        session: MorgaCloudSession,
        key: String,
        inventory: MorgaOwnedInventory,
        books: AddressBookRepository = defaultAddressBookRepository(session.userId),
    ) = MorgaHostedDavEngines(
        session, key, service, inventory, hostedDavJournal, { books }, { defaultCalendarEventStore() },
        ::getCalendarOriginalsEnabled, { change -> addressBookSyncMutex.withLock { change() } },
    ) { requireCurrentAccount(session) }

    private val hostedDavJournal by lazy { EncryptedMorgaDavOperationStore(platformSecureTextStorage()) }

    /** Settles a reviewed calendar conflict with the chosen side, then synchronizes the served collections again. */
    suspend fun resolveHostedDavCalendarConflict(conflict: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution) {
        servedCalendar(conflict).resolve(conflict, choice)
        synchronizeHostedDavSelected()
    }

    /** A calendar entry whose DAV copy moved to another calendar: kept as a new entry, taken from [source]. */
    suspend fun copyMovedHostedDavCalendar(conflict: MorgaDavCalendarConflict, source: MorgaDavCopySource): MorgaDavCopyResult =
        servedCalendar(conflict).copyMoved(conflict, source)

    /** A moved calendar entry: this device's copy is dropped, as the move says. */
    suspend fun discardMovedLocalCalendar(conflict: MorgaDavCalendarConflict) {
        servedCalendar(conflict).discardMovedLocal(conflict)
        synchronizeHostedDavSelected()
    }

    /** A moved calendar entry: its DAV resource is retired. */
    suspend fun discardMovedHostedDavCalendar(conflict: MorgaDavCalendarConflict) {
        servedCalendar(conflict).discardMovedDav(conflict)
        synchronizeHostedDavSelected()
    }

    /**
     * Settles a reviewed team calendar conflict with the chosen side through the served team
     * calendar's engine, then synchronizes the served collections again.
     */
    suspend fun resolveHostedDavTeamConflict(conflict: MorgaDavTeamConflict, choice: MorgaDavConflictResolution) {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val key = vaultStateStore.load()?.takeIf { it.userId == session.userId }?.vaultKey ?: error("Der MOrga-Tresor ist gesperrt.")
        val inventory = service.optionalOwnedInventory(session)
            ?.takeIf { inventory -> inventory.collections.any { it.id == conflict.collectionId && it.keyEpoch == conflict.epoch } } ?: error("Die DAV-Sammlung ist nicht mehr bekannt.")
        hostedDavEngines(session, key, inventory).teamCalendars(conflict.collectionId, conflict.epoch).resolve(conflict, choice)
        synchronizeHostedDavSelected()
    }

    /** The engine of the served calendar a reviewed [conflict] came from, for the same key epoch only. */
    private suspend fun servedCalendar(conflict: MorgaDavCalendarConflict): MorgaHostedDavCalendars {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        val key = vaultStateStore.load()?.takeIf { it.userId == session.userId }?.vaultKey ?: error("Der MOrga-Tresor ist gesperrt.")
        val inventory = service.optionalOwnedInventory(session)
            ?.takeIf { inventory -> inventory.collections.any { it.id == conflict.collectionId && it.keyEpoch == conflict.epoch } } ?: error("Die DAV-Sammlung ist nicht mehr bekannt.")
        return hostedDavEngines(session, key, inventory).calendars(conflict.collectionId, conflict.epoch)
    }

    /** Admin calls act only for the account the admin page was opened with. */
    private suspend fun actorSession(actorUserId: String): MorgaCloudSession {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        check(session.userId == actorUserId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
        return session
    }

    /**
     * Called after a change to the books of [repository] (and, where given, to the device's own
     * books in [local], whose CardDAV origins go along; without it this device's own books).
     * Books of the "local" scope never go to the cloud. A cloud account's books are records of
     * its CollectionStore, which keeps every change marked dirty until a record sync has sent it;
     * the synchronized books, their cards and the CardDAV origins go through the record log
     * encrypted with the vault key, only with the "abo" plan. The run itself is
     * MorgaCloudControllerSynchronizeAddressBooksRegister: it registers in [repository] the
     * collection each of the device's CardDAV books mirrors, so the account's other devices know
     * it is synchronized already, and sends them with the books.
     */
    suspend fun synchronizeAddressBooks(
        repository: AddressBookRepository,
        local: AddressBookRepository? = null,
    ): CollectionSyncResult? {
        if (repository.scope == "local") return null
        val (session, key) = recordAccess(repository.scope, "Cloud-Adressbücher sind im MOrga-Abo enthalten.")
        // One run at a time: the synchronizer reads the store's cursor before it pulls, and the
        // run's books are this controller's while it holds the lock.
        return addressBookSyncMutex.withLock {
            val run = AddressBooksController(repository, local ?: defaultAddressBookRepository()) { books ->
                val transport = MorgaCloudCollectionTransport(ownedSyncAnnotations(session, books), this, session, key) { record, plaintext ->
                    if (record.type == CONTACT_CARDDAV_ORIGIN_TYPE) ContactCardDavOrigin.decode(plaintext)
                    else AddressBookRepository.fields(plaintext, if (record.type == "contact.card") 3 else 2)
                }
                CollectionSynchronizer(repository.store, setOf("contact.addressbook", "contact.card", CONTACT_CARDDAV_ORIGIN_TYPE))
                    .synchronize(transport)
            }
            addressBookRun = run
            try {
                synchronizeAddressBooks()
                run.result
            } finally {
                addressBookRun = null
            }
        }
    }

    /** The running [synchronizeAddressBooks]; set only while it holds its lock. */
    private var addressBookRun: AddressBooksController? = null

    /** The cloud books the running address-book sync works on. */
    internal val addressBookRepository: AddressBookRepository get() = checkNotNull(addressBookRun).repository

    /** The running address-book sync: its record sync and the device's own books. */
    internal val addressBooksController: AddressBooksController get() = checkNotNull(addressBookRun)
}

/** Process-wide, as the cloud's other locks are: each caller builds its own controller. */
private val addressBookSyncMutex = Mutex()
