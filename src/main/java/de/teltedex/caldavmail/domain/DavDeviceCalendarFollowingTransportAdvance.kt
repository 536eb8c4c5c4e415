/*
 * Checkpoints an operation, passing explicit false and true flags to checkpoint.
 */
package de.teltedex.caldavmail.domain

internal suspend inline fun DavDeviceCalendarFollowingTransport.checkpointAdvance(
    id: String,
    op: DavDeviceOperation
) {
    checkpoint(id, op, false, true)
}
