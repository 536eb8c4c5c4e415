/*
 * One batch of older summaries, with their uidValidity and a flag for reaching the start.
 */
package de.teltedex.caldavmail.domain

data class OlderMailboxPage(
    val uidValidity: Long,
    val messages: List<MailMessageSummary>,
    val reachedStart: Boolean,
)
