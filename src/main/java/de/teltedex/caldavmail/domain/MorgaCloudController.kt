package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update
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

    /** Ends the session on the server; the local session is cleared by [clearLocalSession]. */
    suspend fun logout(session: MorgaCloudSession) {
        service.logout(session)
    }

    suspend fun clearLocalSession() = cloudSessionMutex.withLock {
        vaultStateStore.clear()
        sessionStore.clear()
        morgaCloudIdentityChanges.update { it + 1 }
    }

    suspend fun loadSavedSession(): MorgaCloudSession? = sessionStore.load()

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
        val deleted = service.deleteAccount(session, password)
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

    /** Admin calls act only for the account the admin page was opened with. */
    private suspend fun actorSession(actorUserId: String): MorgaCloudSession {
        val session = loadFreshSession() ?: throw CloudSignInRequired()
        check(session.userId == actorUserId) { "Das MOrga-Konto wurde inzwischen gewechselt." }
        return session
    }

    /**
     * Called after a change to the books of [repository] (and, where given, to the device's own
     * books in [local] whose origins go along). Books of the "local" scope never go to the cloud.
     * A cloud account's books are records of its CollectionStore, which keeps every change marked
     * dirty until a record sync has sent it; the cloud's address-book record sync (the body the two
     * private drafts MorgaCloudControllerSynchronizeAddressBooks{Register,Transport} sketch, with
     * addressBooksController) is not part of the app yet, so the change waits there and nothing is
     * sent now.
     */
    suspend fun synchronizeAddressBooks(
        repository: AddressBookRepository,
        local: AddressBookRepository? = null,
    ) = Unit
}
