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
    // A calendar-only connection has no mail login of its own: its calendar login fills the mail
    // fields, which the protocol settings require even though no mail server is asked.
    val calendarOnly = !supportsMail()
    return ResolvedConnectionCredentials(
        emailAddress = emailAddress.trim().ifBlank { if (calendarOnly) calendarUsername.trim() else "" },
        mailUsername = mailUsername,
        mailPassword = password.ifBlank { if (calendarOnly) calendarPassword else "" },
        calendarUsername = calendarUsername.trim().ifBlank { mailUsername },
        calendarPassword = calendarPassword.ifBlank { password },
    )
}

/** Plain-call form used by the calendar code. */
@JvmName("resolvedConnectionCredentialsOf")
fun resolvedConnectionCredentials(account: AccountDraft): ResolvedConnectionCredentials =
    account.resolvedConnectionCredentials()
