/*
 * Obtains a Google mail access token on Android through the Play services authorization client,
 * waiting up to 20 seconds for the result. The request names the account by username or email
 * address and asks for the full mail scope. A result is accepted only if it needs no user
 * resolution, grants that scope and carries a usable token. Every failure surfaces as an
 * IOException, which hasGoogleMailAuthorization turns into false on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import android.accounts.Account
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun googleMailAccessToken(account: AccountDraft): String = try {
    // Tasks.await blocks the calling thread and rejects the main thread, so callers must already
    // be off it; a timeout throws and ends in the catch below.
    val result = Tasks.await(
        Identity.getAuthorizationClient(AndroidStorageEnvironment.applicationContext())
            .authorize(account.googleAuthorizationRequest()),
        20,
        TimeUnit.SECONDS,
    )
    result.googleMailToken()
} catch (error: Exception) {
    // Each failure, including the more specific IOExceptions from googleMailToken, is reported
    // with this single message.
    throw IOException("Bitte erneut bei Google anmelden.")
}

internal suspend fun hasGoogleMailAuthorization(account: AccountDraft): Boolean =
    withContext(Dispatchers.IO) {
        try {
            googleMailAccessToken(account)
            true
        } catch (error: IOException) {
            false
        }
    }

internal fun AccountDraft.googleAuthorizationRequest(): AuthorizationRequest =
    AuthorizationRequest.builder()
        .setAccount(
            Account(
                (username.takeIf { it.isNotBlank() } ?: emailAddress).trim(),
                "com.google",
            ),
        )
        .setRequestedScopes(listOf(Scope("https://mail.google.com/")))
        .build()

internal fun AuthorizationResult.googleMailToken(): String {
    if (hasResolution() || "https://mail.google.com/" !in grantedScopes) {
        throw IOException("Bitte erneut bei Google anmelden und den Mailzugriff freigeben.")
    }
    val token = accessToken
    // A null or blank token is rejected, and so is one with any control character, such as a
    // trailing newline.
    return token?.takeIf { it.isNotBlank() && it.none(Char::isISOControl) }
        ?: throw IOException("Google hat keinen Mailzugang ausgestellt.")
}
