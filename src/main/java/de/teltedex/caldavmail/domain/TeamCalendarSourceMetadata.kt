package de.teltedex.caldavmail.domain

/** The decrypted name and origin a team calendar carries in its metadata. */
data class TeamCalendarSourceMetadata(
    val name: String,
    val separate: Boolean,
    val sourceOrigin: String,
)
