/*
 * Retries a not-applied direction operation through the bridge, but only after the source
 * checkpoint passes and the provider revision is unchanged.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarDirectionController.retryAttempt(id: String, generation: Long): DavDeviceBinding {
    val binding = switching(id, generation)
    val op = operation(binding)
    require(op.state == DavDeviceOperationState.NOT_APPLIED)
    sourceCheckpoint(binding, op)
    if (contents.inventory(binding).revision != op.expectedProviderVersion) {
        throw DavDeviceCalendarDirectionReviewChanged()
    }
    return bridge.retry(binding, op.id)
}
