/*
 * Hands out Microsoft mail access tokens per account key and caches each one in memory until
 * shortly before it expires. A call locks that account's state, loads the stored credentials for
 * the given email, and returns the cached token only while it is unexpired and was issued for the
 * same client ID and refresh token. Otherwise it refreshes through MicrosoftMailAuthorization,
 * writes the new refresh token back with replaceAfterRefresh, and caches the new token.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

internal object MicrosoftMailAccessTokens {
    private class Cached(
        val credentials: MicrosoftMailCredentials,
        val accessToken: String,
        val expiresAt: Long,
    )

    private class AccountState {
        var cached: Cached? = null
    }

    private val accounts = ConcurrentHashMap<String, AccountState>()

    fun get(accountKey: String, emailAddress: String): String {
        val account = accounts.computeIfAbsent(accountKey) { AccountState() }
        // The per-account lock stops two callers with the same key from refreshing at once and
        // racing to replace the stored refresh token, while different accounts do not block each
        // other.
        synchronized(account) {
            return runBlocking {
                val credentialStore = MicrosoftMailCredentialStore(platformSecureTextStorage())
                val current = credentialStore.load(accountKey)
                    ?.takeIf { it.matches(emailAddress) }
                    ?: throw IOException("Bitte erneut bei Microsoft anmelden.")
                // Uses monotonic milliseconds, so wall-clock changes cannot make a cached token
                // look fresh or stale.
                val now = System.nanoTime() / 1_000_000L
                account.cached?.let { cached ->
                    if (cached.expiresAt > now &&
                        cached.credentials.clientId == current.clientId &&
                        cached.credentials.refreshToken == current.refreshToken
                    ) return@runBlocking cached.accessToken
                }
                // Cleared before refreshing, so a failed refresh leaves no stale token behind.
                account.cached = null
                val authorization = MicrosoftMailAuthorization(current.clientId)
                val tokens = authorization.refresh(current.refreshToken)
                val replaced = credentialStore.replaceAfterRefresh(
                    accountKey,
                    current,
                    tokens.refreshToken(),
                )
                // A false result means the stored credentials no longer match those loaded above,
                // so the new tokens are thrown away.
                if (!replaced) throw IOException("Die Microsoft-Anmeldung hat sich geändert.")
                // Rebuilt with the new refresh token so the next cache check matches what was
                // stored. With expiresIn 3600 s the token is cached until now + 3,540,000 ms. With
                // 60 s or less, expiresAt equals now and the next call refreshes.
                val credentials = MicrosoftMailCredentials(
                    current.clientId,
                    tokens.refreshToken(),
                    current.emailAddress,
                )
                // Treat the token as expired one minute early.
                account.cached = Cached(
                    credentials = credentials,
                    accessToken = tokens.accessToken(),
                    expiresAt = now + (tokens.expiresInSeconds() - 60L).coerceAtLeast(0L) * 1_000L,
                )
                tokens.accessToken()
            }
        }
    }
}
