/*
 * Stores mail preferences in a SecureTextStorage, with the user time zone kept under its own key
 * apart from the encoded preferences. load merges the two. save and saveIfUnchanged run under one
 * shared mutex and both end in write, which stores the preferences, rewrites the zone only for a
 * changing compare-and-swap, and signals a sync request.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedPreferencesStore(
    private val storage: SecureTextStorage,
) : PreferencesStore {
    override suspend fun load(): MailPreferences {
        val preferences = storage.read(PREFERENCES_KEY)
            ?.let { raw -> StorageCodec.decodePreferences(raw) }
            ?: MailPreferences()
        // The separately stored zone always replaces whatever zone the decoded preferences
        // carried.
        return preferences.copy(
            userTimeZone = decodeUserTimeZone(storage.read(USER_TIME_ZONE_KEY)),
        )
    }

    /**
     * write runs with updateZone false here, so a changed zone is not stored and load returns the
     * previous one.
     */
    override suspend fun save(preferences: MailPreferences) = mutationMutex.withLock {
        write(preferences)
    }

    override suspend fun saveIfUnchanged(
        expected: MailPreferences,
        replacement: MailPreferences,
    ): Boolean = mutationMutex.withLock {
        // Reading inside the lock makes the comparison and the write one step against other
        // mutations.
        val current = load()
        if (current != expected) {
            false
        } else {
            // An equal replacement skips write, so there is no counter bump or sync request, but
            // the call still returns true.
            if (expected != replacement) write(replacement, updateZone = true)
            true
        }
    }

    private suspend fun write(preferences: MailPreferences, updateZone: Boolean = false) {
        val previousZone = decodeUserTimeZone(storage.read(USER_TIME_ZONE_KEY))
        val zoneChanged = updateZone && previousZone != preferences.userTimeZone
        // The unreadable check runs before any storage write, so the error leaves storage
        // untouched.
        val rawZone = when {
            !zoneChanged -> null
            previousZone.unreadable || preferences.userTimeZone.unreadable ->
            error("settings.user_time_zone_unreadable")
            else -> encodeUserTimeZone(preferences.userTimeZone)
        }
        storage.write(PREFERENCES_KEY, StorageCodec.encodePreferences(preferences))
        if (rawZone != null) {
            storage.write(USER_TIME_ZONE_KEY, rawZone)
            userTimeZoneChanges.value += 1L
        }
        vaultSyncRequests.tryEmit(Unit)
    }

    // UI value keys keep only letters, digits and '-'.
    override suspend fun loadUiValue(name: String): String? =
        storage.read("$UI_PREFIX${name.filter { it.isLetterOrDigit() || it == '-' }}")

    override suspend fun saveUiValue(name: String, value: String) {
        storage.write("$UI_PREFIX${name.filter { it.isLetterOrDigit() || it == '-' }}", value)
    }

    private companion object {
        const val PREFERENCES_KEY = "preferences"
        const val UI_PREFIX = "ui-"
        const val USER_TIME_ZONE_KEY = "ui-user-time-zone-v1"

        /**
         * The lock lives in the companion, so it is shared by every instance, and it is not
         * reentrant.
         */
        val mutationMutex = Mutex()
    }
}
