/*
 * Holds a contact's status and an optional replacement fingerprint, which defaults to empty.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarContact(
    val status: String,
    val replacementFingerprint: String = ""
)
