/*
 * Holds an extra sender address with plain and HTML signatures, empty by default.
 */
package de.teltedex.caldavmail.domain

data class MailAlias(
    val address: String,
    val signature: String = "",
    val signatureHtml: String = "",
)
