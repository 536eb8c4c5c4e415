/*
 * Holds every input for one binding review and passes them in the same order to
 * reviewDavDeviceBinding when invoked, so the review can be handed around as a single call.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DavDeviceCalendarKeepReviewLambda(
    private val review: DavDeviceCalendarKeepReview,
    private val id: String,
    private val binding: DavDeviceBinding,
    private val identity: DavDeviceCalendarIdentity,
    private val server: DavDeviceCalendarSourceInventory,
    private val generation: Long,
    private val remote: CalDavResource,
    private val native: DavDeviceCalendarInventory,
    private val checkpoint: DavDeviceCalendarKeptCheckpoint,
    private val reference: CalendarOriginalReference,
    private val resourceId: String
) {
    /**
     * Runs the review on Dispatchers.Default rather than the caller's dispatcher, then returns the
     * reviewed binding.
     */
    suspend operator fun invoke(): DavDeviceBinding = withContext(Dispatchers.Default) {
        review.reviewDavDeviceBinding(
            id, binding, identity, server, generation, remote, native, checkpoint, reference,
            resourceId
        )
    }
}
