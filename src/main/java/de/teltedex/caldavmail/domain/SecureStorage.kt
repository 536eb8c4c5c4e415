/*
 * Builds the default account, preferences and offline-cache stores on platform secure text
 * storage, and adds a key hash and an image-access check.
 */
package de.teltedex.caldavmail.domain

/**
 * Created once on first use, so every defaultOfflineCache call shares it.
 */
private val defaultOfflineCacheInstance: OfflineCache by lazy {
    EncryptedOfflineCache(secureTextStorage = platformSecureTextStorage())
}

suspend fun OfflineCache.hasRemoteImageAccess(
    account: AccountDraft,
    mailboxId: String,
    messageUid: String,
    senderTrusted: Boolean,
    uidValidity: Long = 0,
): Boolean = senderTrusted || messageImagesLoaded(account, mailboxId, messageUid, uidValidity)

// 64-bit FNV-1a hash of the value, rendered as unsigned hex.
fun secureStorageKeyHash(value: String): String {
    var hash = -0x340d631b7bdddcdbL
    value.forEach { character ->
        hash = (hash xor character.code.toLong()) * 1099511628211L
    }
    // toULong prints values with the top bit set without a minus sign.
    return hash.toULong().toString(16)
}

internal fun defaultAccountStore(): AccountStore =
    EncryptedAccountStore(platformSecureTextStorage())

fun defaultOfflineCache(): OfflineCache = defaultOfflineCacheInstance

fun defaultPreferencesStore(): PreferencesStore =
    EncryptedPreferencesStore(storage = platformSecureTextStorage())
