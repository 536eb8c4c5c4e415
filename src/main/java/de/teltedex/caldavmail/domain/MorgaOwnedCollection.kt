/*
 * Describes one collection by id, kind and origin, with revision zero, key epoch one, no team
 * calendar or display name, and every flag off unless set.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedCollection(
    val id: String,
    val kind: String,
    val origin: String,
    val revision: Long = 0,
    val deleted: Boolean = false,
    val keyEpoch: Long = 1,
    val davEnabled: Boolean = false,
    val teamCalendarId: String? = null,
    val displayName: String? = null,
    val retained: Boolean = false,
)
