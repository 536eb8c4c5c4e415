package de.teltedex.caldavmail.domain

/** Credential model of an account. */
enum class AccountAuthentication {
    PASSWORD,
    APP_PASSWORD,
    OAUTH2,
}
