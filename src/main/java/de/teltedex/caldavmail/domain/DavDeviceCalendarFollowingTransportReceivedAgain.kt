/*
 * Checkpoints a repeated receipt, also using checkpoint's default flags.
 */
package de.teltedex.caldavmail.domain

internal suspend inline fun DavDeviceCalendarFollowingTransport.checkpointReceivedAgain(
    id: String,
    op: DavDeviceOperation
) {
    checkpoint(id, op)
}
