/*
 * Holds a principal URL with its mailbox addresses; the collection write and calendar flags
 * default to null.
 */
package de.teltedex.caldavmail.domain

data class CalendarPrincipalIdentity(
    val principalUrl: String,
    val mailboxAddresses: Set<String>,
    val addressSetAvailable: Boolean,
    val collectionWritable: Boolean? = null,
    val collectionIsCalendar: Boolean? = null
)
