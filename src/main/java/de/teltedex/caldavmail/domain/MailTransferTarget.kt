/*
 * Mailbox id, UID validity and UID together locate one transferred message.
 */
package de.teltedex.caldavmail.domain

data class MailTransferTarget(
    val mailboxId: String,
    val uidValidity: Long,
    val uid: Long,
)
