/*
 * Runs a calendar keep review for a binding and publishes its result to Compose state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReviewResult

internal suspend fun loadDavDeviceCalendarComparison(
    review: DavDeviceCalendarKeepReview,
    binding: DavDeviceBinding,
    state: MutableState<DavDeviceCalendarKeepReviewResult?>
) {
    // If review throws, the state keeps its previous result.
    val result = review.review(binding.id, binding.generation)
    state.value = result
}
