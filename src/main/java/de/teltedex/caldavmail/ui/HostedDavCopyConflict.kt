/*
 * Copies the pending contact or calendar conflict from the selected source through caller-supplied
 * suspend callbacks, then sets the notice state to the done text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal suspend fun hostedDavCopyConflict(
    done: String,
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    selected: MorgaDavCopySource,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    noticeDelegate: MutableState<String>,
) {
    val contact = contactDelegate.value
    // A non-null copy result ends the call here; a null result falls through to the calendar step,
    // so both copies can run. A null onCopyContact with a pending contact throws
    // IllegalArgumentException.
    if (contact != null && requireNotNull(onCopyContact)(contact, selected) != null) {
        noticeDelegate.value = done
        return
    }
    // No contact copy was made: fall back to the calendar conflict, then report done either way.
    val calendar = calendarDelegate.value
    if (calendar != null) {
        requireNotNull(onCopyCalendar)(calendar, selected)
    }
    noticeDelegate.value = done
}
