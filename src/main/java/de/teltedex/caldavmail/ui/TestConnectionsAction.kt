/*
 * Bundles everything needed to test an account's connections into one object usable as a
 * no-argument handler, and forwards it all to testConnections when invoked. The draft comes from a
 * function, while running flags, results, status text and calendar lists are mutable state holders
 * shared with the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionTestSummary

import kotlinx.coroutines.CoroutineScope

/**
 * accountDraft is a function rather than a value, so each invocation reads the form's current
 * draft instead of the one present at construction. The other holders are passed as objects, so
 * testConnections sees the caller's current values and can write new ones back.
 */
internal class TestConnectionsAction(
    private val accountDraft: () -> AccountDraft,
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val result: MutableState<Pair<AccountDraft, ConnectionTestSummary>?>,
    private val mailboxStatus: MutableState<String>,
    private val editingAccountEmail: MutableState<String?>,
    private val formCategory: MutableState<AccountCategory>,
    private val connectionTester: AccountConnectionTester,
    private val calendarDiscovery: AccountCalendarDiscovery,
    private val formVisible: MutableState<Boolean>,
    private val discoveringCalendars: MutableState<Boolean>,
    private val calendarCollections: MutableState<List<CalendarCollection>>,
    private val defaultInvitationCalendarUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same captured arguments, so repeated invocations each run a
        // separate testConnections.
        testConnections(
            accountDraft = accountDraft,
            scope = scope,
            running = running,
            result = result,
            mailboxStatus = mailboxStatus,
            editingAccountEmail = editingAccountEmail,
            formCategory = formCategory,
            connectionTester = connectionTester,
            calendarDiscovery = calendarDiscovery,
            formVisible = formVisible,
            discoveringCalendars = discoveringCalendars,
            calendarCollections = calendarCollections,
            defaultInvitationCalendarUrl = defaultInvitationCalendarUrl,
        )
    }
}
