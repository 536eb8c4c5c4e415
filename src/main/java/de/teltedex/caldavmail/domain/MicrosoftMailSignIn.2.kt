package de.teltedex.caldavmail.domain

import kotlinx.coroutines.delay

const val DEFAULT_MICROSOFT_MAIL_CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID"

fun AccountDraft.usesMicrosoftMail(): Boolean =
  provider == AccountProvider.MICROSOFT && authentication == AccountAuthentication.OAUTH2

suspend fun MicrosoftMailSignIn.awaitAuthorization(): MicrosoftMailSignInResult {
  var result = poll()
  while (result is MicrosoftMailSignInResult.Waiting) {
    // A zero or negative retry hint would re-poll without pausing, so each wait lasts at least 1
    // ms.
    delay(result.retryAfterMillis.coerceAtLeast(1))
    result = poll()
  }
  return result
}
