/*
 * Adapts the place time-zone search client to the PlaceTimeZoneGateway interface, copying each
 * result field by field into a PlaceTimeZoneCandidate in the client's order.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.PlaceTimeZoneSearchClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object RadixChatPlaceTimeZones : PlaceTimeZoneGateway {
    private val client = PlaceTimeZoneSearchClient()

    /**
     * The client call runs on Dispatchers.IO, so callers can suspend here from the main thread.
     */
    override suspend fun search(query: String): List<PlaceTimeZoneCandidate> = withContext(Dispatchers.IO) {
        client.search(query).map {
            PlaceTimeZoneCandidate(
                it.id,
                it.name,
                it.region,
                it.country,
                it.countryCode,
                it.latitude,
                it.longitude,
                it.timeZoneId,
            )
        }
    }
}
