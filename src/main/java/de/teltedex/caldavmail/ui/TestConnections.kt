package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionTestSummary
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tests the account form's servers as typed and shows each service's outcome in [result]. A
 * CalDAV server that answered also lists its calendars for the form, keeping the chosen
 * invitation calendar while it is still among them. Nothing is stored here; a result for a form
 * that was closed or now edits another account is dropped.
 */
internal fun testConnections(
    accountDraft: () -> AccountDraft,
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    result: MutableState<Pair<AccountDraft, ConnectionTestSummary>?>,
    mailboxStatus: MutableState<String>,
    editingAccountEmail: MutableState<String?>,
    formCategory: MutableState<AccountCategory>,
    connectionTester: AccountConnectionTester,
    calendarDiscovery: AccountCalendarDiscovery,
    formVisible: MutableState<Boolean>,
    discoveringCalendars: MutableState<Boolean>,
    calendarCollections: MutableState<List<CalendarCollection>>,
    defaultInvitationCalendarUrl: MutableState<String>,
) {
    if (running.value) return
    val draft = accountDraft().copy(category = formCategory.value)
    running.value = true
    result.value = null
    mailboxStatus.value = ""
    fun current() = formVisible.value && editingAccountEmail.value.equals(draft.accountKey(), ignoreCase = true)
    scope.launch {
        try {
            val summary = connectionTester.test(draft)
            if (!current()) return@launch
            result.value = draft to summary
            if (!summary.calDav.success || draft.calendarUrl.isBlank()) return@launch
            discoveringCalendars.value = true
            val discovered = calendarDiscovery.discover(draft)
            if (!current()) return@launch
            calendarCollections.value = discovered
            if (defaultInvitationCalendarUrl.value !in discovered.map { it.url }) {
                defaultInvitationCalendarUrl.value = discovered.firstOrNull()?.url.orEmpty()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (current()) mailboxStatus.value = safeUiError(error)
        } finally {
            running.value = false
            discoveringCalendars.value = false
        }
    }
}
