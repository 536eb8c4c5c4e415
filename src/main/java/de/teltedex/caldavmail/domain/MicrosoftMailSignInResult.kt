package de.teltedex.caldavmail.domain

/**
 * Only Waiting keeps awaitAuthorization polling; every other result ends the loop and is returned.
 */
sealed interface MicrosoftMailSignInResult {
  data class Waiting(val retryAfterMillis: Long) : MicrosoftMailSignInResult

  class Authorized(
    val accessToken: String,
    val refreshToken: String,
  ) : MicrosoftMailSignInResult

  data object Closed : MicrosoftMailSignInResult

  data object Expired : MicrosoftMailSignInResult

  data object Declined : MicrosoftMailSignInResult
}
