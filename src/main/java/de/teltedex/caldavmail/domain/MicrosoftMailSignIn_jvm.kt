/*
 * Starts a Microsoft mail sign-in in which the user enters a code at a verification URL, then
 * polls until the sign-in ends, turning each poll status into a MicrosoftMailSignInResult. It also
 * checks a new access token by listing IMAP folders, and builds Microsoft connection settings for
 * an AccountDraft. Blocking protocol calls run on the IO dispatcher. The returned sign-in object
 * keeps the authorization and the code from begin, so every poll reuses that same code.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun beginMicrosoftMailSignIn(clientId: String): MicrosoftMailSignIn =
    withContext(Dispatchers.IO) {
        // Trimming keeps stray whitespace around the client id out of the authorization requests.
        val authorization = MicrosoftMailAuthorization(clientId.trim())
        val code = authorization.begin()
        object : MicrosoftMailSignIn {
            override val userCode: String = code.userCode()
            override val verificationUrl: String = code.verificationUri().toString()

            override suspend fun poll(): MicrosoftMailSignInResult = withContext(Dispatchers.IO) {
                val result = authorization.poll(code)
                // A poll result without a status throws IllegalStateException instead of being
                // treated as waiting.
                when (checkNotNull(result.status)) {
                    MicrosoftMailAuthorization.PollStatus.WAITING -> {
                        MicrosoftMailSignInResult.Waiting(retryAfterMillis = result.retryAfterMillis)
                    }
                    MicrosoftMailAuthorization.PollStatus.AUTHORIZED -> {
                        // An authorized result must carry tokens, or IllegalStateException is
                        // thrown.
                        val tokens = checkNotNull(result.tokens)
                        MicrosoftMailSignInResult.Authorized(
                            accessToken = tokens.accessToken(),
                            refreshToken = tokens.refreshToken(),
                        )
                    }
                    MicrosoftMailAuthorization.PollStatus.DECLINED -> {
                        MicrosoftMailSignInResult.Declined
                    }
                    MicrosoftMailAuthorization.PollStatus.EXPIRED -> {
                        MicrosoftMailSignInResult.Expired
                    }
                    MicrosoftMailAuthorization.PollStatus.CLOSED -> {
                        MicrosoftMailSignInResult.Closed
                    }
                }
            }
        }
    }

suspend fun verifyMicrosoftMailbox(
    account: AccountDraft,
    accessToken: String,
) {
    withContext(Dispatchers.IO) {
        // The folder list is discarded; any exception from the server, such as a rejected token,
        // propagates to the caller.
        ImapMailboxReader().listFolders(
            account.microsoftConnectionSettings(
                accessToken = { accessToken },
            ),
        )
    }
}

/**
 * By default the token is looked up under the account key, trimmed and lowercased. Passing a
 * lambda lets verifyMicrosoftMailbox use a token directly instead.
 */
internal fun AccountDraft.microsoftConnectionSettings(
    accessToken: () -> String = {
        MicrosoftMailAccessTokens.get(
            accountKey = accountKey(this).trim().lowercase(Locale.ROOT),
            emailAddress = emailAddress,
        )
    },
): ConnectionSettings {
    val domain = emailAddress.substringAfterLast('@').lowercase(Locale.ROOT)
    return ConnectionSettings.microsoftMail(
        emailAddress,
        username,
        domain in setOf("outlook.com", "hotmail.com", "live.com", "msn.com") ||
            smtpHost.equals("smtp-mail.outlook.com", ignoreCase = true),
        mailboxOverrides.mapKeys { (role, _) ->
            de.teltedex.caldavmail.protocol.MailboxRole.valueOf(role.name)
        },
        calendarUrl,
        calendarUsername,
        calendarPassword,
        accessToken,
    )
}
