package de.teltedex.caldavmail.domain

/**
 * One team calendar or publication as the cloud lists it. The name is already decrypted on the
 * device; the cloud only keeps it as ciphertext.
 */
data class TeamCalendarSummary(
    val id: String,
    val name: String,
    val shared: Boolean,
    val kind: String,
)
