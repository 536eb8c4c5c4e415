/*
 * Pairs a mailbox triple with a message id; equality compares both.
 */
package de.teltedex.caldavmail.ui

data class InvitationReplyKey(
    val mailbox: Triple<String, String, Long>,
    val messageId: String,
)
