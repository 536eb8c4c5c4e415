package de.teltedex.caldavmail.domain

/**
 * Separate fields let mail and calendar servers use different logins.
 */
data class ResolvedConnectionCredentials(
    val emailAddress: String,
    val mailUsername: String,
    val mailPassword: String,
    val calendarUsername: String,
    val calendarPassword: String,
)

/**
 * The logins each server gets: a blank mail username means the address is the login, and blank
 * calendar fields reuse the mail login, so one password serves both unless the user split them.
 */
fun AccountDraft.resolvedConnectionCredentials(): ResolvedConnectionCredentials {
    val mailUsername = username.trim().ifBlank { emailAddress.trim() }
    return ResolvedConnectionCredentials(
        emailAddress = emailAddress.trim(),
        mailUsername = mailUsername,
        mailPassword = password,
        calendarUsername = calendarUsername.trim().ifBlank { mailUsername },
        calendarPassword = calendarPassword.ifBlank { password },
    )
}

/** Plain-call form used by the calendar code. */
@JvmName("resolvedConnectionCredentialsOf")
fun resolvedConnectionCredentials(account: AccountDraft): ResolvedConnectionCredentials =
    account.resolvedConnectionCredentials()
