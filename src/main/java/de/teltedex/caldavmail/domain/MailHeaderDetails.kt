/*
 * Holds a message's header fields as text; only messageId may be null, and the reply fields
 * default to empty.
 */
package de.teltedex.caldavmail.domain

data class MailHeaderDetails(
    val from: String,
    val to: String,
    val cc: String,
    val date: String,
    val subject: String,
    val replyTo: String = "",
    val messageId: String? = null,
    val replyReferences: String = "",
)
