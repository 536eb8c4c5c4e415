/*
 * Holds the account, mailbox, UID and UID validity locating one new message.
 */
package de.teltedex.caldavmail.domain

data class NewMailNotificationTarget(
    val accountKey: String,
    val mailboxId: String,
    val uid: String,
    val uidValidity: Long
)
