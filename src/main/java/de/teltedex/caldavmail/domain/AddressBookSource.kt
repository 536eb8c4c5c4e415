package de.teltedex.caldavmail.domain

/** One remotely synchronized address book and its credentials/write constraints. */
data class AddressBookSource(
    val url: String,
    val username: String,
    val password: String,
    val writable: Boolean = true,
    val preferredVCardVersion: String? = null,
    val syncIntervalMinutes: Int = 15
)
