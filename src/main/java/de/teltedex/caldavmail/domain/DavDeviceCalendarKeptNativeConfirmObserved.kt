/*
 * Revalidates the server observation, then runs the supplied local check.
 */
package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarKeptObservation.confirmObserved(
    checkLocal: suspend () -> Unit,
) {
    server.revalidate()
    checkLocal()
}
