/*
 * Discards the pending conflict, using the local-discard or plain-discard callbacks depending on
 * confirmLocalDiscard; a contact conflict takes precedence, and at most one callback runs per
 * call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun hostedDavDiscardConflict(
    confirmLocalDiscard: MutableState<Boolean>,
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
) {
    if (confirmLocalDiscard.value) {
        contactDelegate.value?.let {
            // Returns from the whole function, so a pending calendar conflict is skipped whenever
            // a contact conflict is set.
            requireNotNull(onDiscardLocalContact)(it)
            return
        }
        calendarDelegate.value?.let {
            requireNotNull(onDiscardLocalCalendar)(it)
        }
        // Stops the local-discard path from also reaching the plain discard callbacks below.
        return
    }

    contactDelegate.value?.let {
        requireNotNull(onDiscardContact)(it)
        return
    }
    calendarDelegate.value?.let {
        requireNotNull(onDiscardCalendar)(it)
    }
}
