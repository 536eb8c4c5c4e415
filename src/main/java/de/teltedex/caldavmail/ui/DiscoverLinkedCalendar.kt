package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.withCalDavConnectionOf
import java.util.concurrent.CancellationException

/**
 * Looks for calendars at the CalDAV address proposed for [draft] with the mail login. Found ones
 * link the account's calendar, to be split off into a calendar account on save; none found, no
 * proposal or a failed lookup leave [draft] as it is, since the mail account saves without them.
 */
internal suspend fun discoverLinkedCalendar(
    calendarDiscovery: AccountCalendarDiscovery,
    proposedCalendarEndpoint: MutableState<String>,
    draft: AccountDraft,
): AccountDraft {
    val endpoint = proposedCalendarEndpoint.value.trim().takeIf { it.isNotBlank() } ?: return draft
    val candidate = draft.copy(
        calendarUrl = endpoint,
        calendarUsername = draft.emailAddress.trim(),
        calendarPassword = draft.password,
    )
    val found = try {
        calendarDiscovery.discover(candidate)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        emptyList()
    }
    if (found.isEmpty()) return draft
    return draft.withCalDavConnectionOf(
        candidate.copy(
            calendarCollections = found,
            defaultInvitationCalendarUrl = found.firstOrNull { it.isWritable }?.url.orEmpty(),
        ),
    ).copy(splitLinkedCalendarOnSave = true)
}
