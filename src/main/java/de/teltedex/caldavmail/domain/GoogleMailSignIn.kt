/*
 * Reports whether a draft uses Google with OAuth2 sign-in.
 */
package de.teltedex.caldavmail.domain

fun AccountDraft.usesGoogleMail(): Boolean =
    provider == AccountProvider.GOOGLE && authentication == AccountAuthentication.OAUTH2
