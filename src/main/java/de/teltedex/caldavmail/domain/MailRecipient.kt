/*
 * Pairs a display name with a mail address for one recipient.
 */
package de.teltedex.caldavmail.domain

data class MailRecipient(val name: String, val address: String)
