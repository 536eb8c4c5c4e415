/*
 * Builds a fresh review from the encrypted bindings, device, source reader and original documents
 * on each call. It then writes the plan computed for the binding's id, generation and current
 * target into the shared plan state, replacing any earlier plan.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal class DavDeviceCalendarDirectionSettingsReview(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val binding: DavDeviceBinding,
    private val target: MutableState<DavDeviceDirection>,
    private val plan: MutableState<DavDeviceCalendarDirectionPlan?>
) {
    suspend operator fun invoke() {
        // A new review per invocation means no state on the review object carries over between
        // calls.
        val review = DavDeviceCalendarDirectionReview(bindings, device, source, originals)
        plan.value = review.review(binding.id, binding.generation, target.value)
    }
}
