/*
 * Runs one place search through the gateway and writes the outcome into Compose state: the found
 * places, or a failure flag that leaves the earlier places untouched.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.PlaceTimeZoneGateway
import java.util.concurrent.CancellationException

internal suspend fun searchPlaceTimeZones(
    gateway: PlaceTimeZoneGateway,
    requested: String,
    places: MutableState<List<PlaceTimeZoneCandidate>>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    attempted: MutableState<Boolean>,
) {
    try {
        val found = gateway.search(requested)
        places.value = found
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation stops the search instead of being recorded as a
        // failure.
        throw cancelled
    } catch (error: Exception) {
        failed.value = true
    } finally {
        busy.value = false
        attempted.value = true
    }
}
