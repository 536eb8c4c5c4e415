/*
 * Holds one account's identity plus IMAP, SMTP and CalDAV endpoints; ports default to 993 and 465
 * when omitted.
 */
package de.teltedex.caldavmail.domain

data class MailAccount(
    val id: String,
    val displayName: String,
    val emailAddress: String,
    val imapHost: String,
    val imapPort: Int = 993,
    val smtpHost: String,
    val smtpPort: Int = 465,
    val calDavUrl: String
)
