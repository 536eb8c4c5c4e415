/*
 * Value of a stored time-zone choice; unreadable marks failed decoding.
 */
package de.teltedex.caldavmail.domain

data class UserTimeZoneSetting(
    val id: String = "",
    val confirmed: Boolean = false,
    internal val unreadable: Boolean = false,
)
