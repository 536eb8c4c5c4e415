package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Unless supplied, applyTeamReply returns false for every call and listAccounts returns no
 * accounts.
 */
class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val applyTeamReply: suspend (
        TeamInvitationTarget,
        String,
        CalendarMailSignal,
    ) -> Boolean = { _, _, _ -> false },
    private val listAccounts: suspend () -> List<AccountDraft> = { emptyList() },
) {
    private val mutex = Mutex()
    private val scanMutex = Mutex()
    private val explicitRequests = MutableStateFlow(0)
    // Keeps insertion order, and adding an equal triple again stores nothing new.
    private val staleCancellationProposals = linkedSetOf<Triple<String, String, String>>()
    private val attemptsByAccount: MutableMap<String, Map<String, Long>> = linkedMapOf()
}
