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
