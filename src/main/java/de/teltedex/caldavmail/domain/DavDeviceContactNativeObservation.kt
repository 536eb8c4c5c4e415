/*
 * Outcome of reading a raw contact: deleted, or live with a push context.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceContactNativeObservation {
    data object Deleted : DavDeviceContactNativeObservation
    data class Live(val context: DavDeviceContactPushContext) : DavDeviceContactNativeObservation
}
