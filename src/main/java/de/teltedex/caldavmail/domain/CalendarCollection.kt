/*
 * Describes a calendar collection by URL; providerAllowsWrite defaults to isWritable unless given.
 */
package de.teltedex.caldavmail.domain

data class CalendarCollection(
    val url: String,
    val displayName: String,
    val isVisible: Boolean = true,
    val sourceAccount: String = "",
    val sourceType: String = "",
    val isWritable: Boolean = true,
    val providerAllowsWrite: Boolean = isWritable
)
