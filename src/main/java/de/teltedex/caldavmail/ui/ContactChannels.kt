/*
 * Holds a contact's email addresses and phone numbers, both empty by default.
 */
package de.teltedex.caldavmail.ui

data class ContactChannels(
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
)
