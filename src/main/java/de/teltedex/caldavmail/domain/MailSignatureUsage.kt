/*
 * Per-context signature switches; new mail, reply and forward all default to on.
 */
package de.teltedex.caldavmail.domain

data class MailSignatureUsage(
    val newMail: Boolean = true,
    val reply: Boolean = true,
    val forward: Boolean = true,
)
