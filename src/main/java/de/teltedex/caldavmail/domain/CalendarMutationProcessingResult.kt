/*
 * Counts completed mutations and lists pending source IDs; refresh-blocked IDs default to that
 * same pending set.
 */
package de.teltedex.caldavmail.domain

data class CalendarMutationProcessingResult(
    val completed: Int,
    val pendingSourceIds: Set<String>,
    val lastError: String? = null,
    val refreshBlockedSourceIds: Set<String> = pendingSourceIds,
    val mailDeliveries: List<CalendarMailDelivery> = emptyList(),
)
