/*
 * One place search result, pairing its name and coordinates with a time zone ID.
 */
package de.teltedex.caldavmail.domain

data class PlaceTimeZoneCandidate(
    val id: Long,
    val name: String,
    val region: String,
    val country: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val timeZoneId: String,
)
