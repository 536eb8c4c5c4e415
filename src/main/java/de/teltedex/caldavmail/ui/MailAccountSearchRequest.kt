/*
 * Pairs an account key with a search query string.
 */
package de.teltedex.caldavmail.ui

data class MailAccountSearchRequest(
    val accountKey: String,
    val query: String
)
