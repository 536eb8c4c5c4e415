/*
 * Re-checks, on Dispatchers.Default, that the device container, the calendar permission, the local
 * inventory revision, a freshly read remote identity and the remote inventory revision all still
 * match the values captured at review time. Any mismatch throws
 * DavDeviceCalendarDirectionReviewChanged, so invoke returns normally only if no check throws. The
 * local inventory revision is compared both before and after the remote reads.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Re-checks device and remote state against the reviewed snapshot.
internal class DavDeviceCalendarDirectionReviewWork(
    private val review: DavDeviceCalendarDirectionReview,
    private val binding: DavDeviceBinding,
    private val identity: DavDeviceCalendarIdentity,
    private val remote: DavDeviceCalendarSourceInventory,
    private val native: DavDeviceCalendarInventory,
    private val id: String,
    private val generation: Long,
    private val requested: DavDeviceDirection,
) : suspend () -> Unit {
    override suspend fun invoke() = withContext(Dispatchers.Default) {
        review.current(binding)
        identity.revalidate()
        remote.revalidate()
        // An unsupported container or a device key other than the reviewed one both count as
        // changed state.
        if (!review.containers.supported || review.containers.deviceKey != review.deviceKey) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        if (!review.containers.hasPermission(DavDeviceKind.CALENDAR)) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val owned = review.containers.inspect(binding)
        if (!owned.ready || owned.provider != binding.provider) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val localInventory = review.contents.inventory(binding)
        if (localInventory.revision != native.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        // Reads the identity again with the same id and generation, so it can be checked for the
        // requested direction and the reviewed principal URL.
        val fresh = review.source.identity(
            id,
            generation,
            review.principalReader,
        )
        if (
            !fresh.permits(requested) ||
            fresh.principal.principalUrl != identity.principal.principalUrl
        ) throw DavDeviceCalendarDirectionReviewChanged()
        // Lowercased sets ignore case, order and duplicates, so "A@x" and "a@x" together equal
        // "a@x" alone.
        val freshMailboxes = fresh.mailboxAddresses
            .map(String::lowercase)
            .toSet()
        val identityMailboxes = identity.mailboxAddresses
            .map(String::lowercase)
            .toSet()
        if (freshMailboxes != identityMailboxes) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val latest = review.source.inventory(id, generation)
        if (latest.revision != remote.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        fresh.revalidate()
        latest.revalidate()
        // Repeating the device checks after the remote reads catches device edits made while those
        // calls ran.
        review.current(binding)
        val finalInventory = review.contents.inventory(binding)
        if (finalInventory.revision != native.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
    }
}
