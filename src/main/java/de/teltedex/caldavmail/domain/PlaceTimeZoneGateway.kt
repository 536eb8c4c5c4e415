/*
 * Searches places by a text query and returns time zone candidates.
 */
package de.teltedex.caldavmail.domain

interface PlaceTimeZoneGateway {
    suspend fun search(query: String): List<PlaceTimeZoneCandidate>
}
