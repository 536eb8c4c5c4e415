/*
 * Groups collections with version, generation and revision counters; the inventory revision may be
 * null, and the list of required team calendars defaults to empty.
 */
package de.teltedex.caldavmail.domain

data class MorgaOwnedInventory(
    val version: Int,
    val inventoryRevision: Long?,
    val generation: Long,
    val recordRevision: Long,
    val collections: List<MorgaOwnedCollection>,
    val requiredTeamCalendars: List<String> = emptyList(),
)
