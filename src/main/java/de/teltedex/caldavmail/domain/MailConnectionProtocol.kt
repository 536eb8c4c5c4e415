/*
 * Lists the two protocols a mail connection can use: IMAP and SMTP.
 */
package de.teltedex.caldavmail.domain

enum class MailConnectionProtocol {
    IMAP,
    SMTP,
}
