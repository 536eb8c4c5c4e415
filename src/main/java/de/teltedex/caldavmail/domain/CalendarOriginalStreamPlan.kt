/*
 * Pairs a store snapshot with replaced scopes; blocked relocations default to empty.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalStreamPlan(
    val snapshot: CalendarEventStoreSnapshot,
    val replacedScopes: Set<String>,
    val blockedRelocations: Set<String> = emptySet()
)
