/*
 * Shows the filing message for an invitation answer, and clears the failure flag, only while an
 * answer is in progress.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun submitInvitationFeedback(
    readerIdentity: Any?,
    i18n: MorgaI18n,
    answering: MutableState<Boolean>,
    currentReaderIdentity: State<Any?>,
    answerFeedback: MutableState<String>,
    answerFailed: MutableState<Boolean>
) {
    // The identity is compared by reference, so an equal but distinct reader object leaves the
    // feedback untouched.
    if (answering.value && currentReaderIdentity.value === readerIdentity) {
        answerFeedback.value = i18n.text("invitation.filing")
        answerFailed.value = false
    }
}
