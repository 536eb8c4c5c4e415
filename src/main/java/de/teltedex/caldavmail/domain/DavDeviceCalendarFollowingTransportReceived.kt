/*
 * Checkpoints a received operation using checkpoint's default flags.
 */
package de.teltedex.caldavmail.domain

internal suspend inline fun DavDeviceCalendarFollowingTransport.checkpointReceived(
    id: String,
    op: DavDeviceOperation
) {
    checkpoint(id, op)
}
