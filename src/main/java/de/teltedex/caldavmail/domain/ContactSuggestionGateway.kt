/*
 * Contract for contacts permission, a suggestion search with a default limit of 8, and a
 * per-address time-zone lookup that returns an empty map unless overridden.
 */
package de.teltedex.caldavmail.domain

interface ContactSuggestionGateway {
    suspend fun requestPermission(): Boolean
    suspend fun search(query: String, limit: Int = 8): List<ContactSuggestion>
    suspend fun planningTimeZones(emailAddresses: List<String>) =
        emptyMap<String, List<ContactPlanningTimeZone>>()
}
