package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarMailMonitor {

    private val mutex = Mutex()
    private val explicitRequests = MutableStateFlow(0)

    /*
     * Counts an explicit request, runs the removal under the mutex and
     * then releases the count again, also when the removal fails.
     */
    suspend fun removeCancelled(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent? = null,
        rememberedLink: CalendarSeriesLink? = null
    ) {
        // Incremented before taking the mutex, so callers still waiting for the lock already
        // count; update retries on contention, so concurrent changes are not lost.
        explicitRequests.update { it + 1 }
        try {
            // Mutex is not reentrant, so nothing reached from removeCancelledLocked may call
            // removeCancelled again, or it waits forever.
            mutex.withLock {
                removeCancelledLocked(
                    mailAccount = mailAccount,
                    invitation = invitation,
                    sender = sender,
                    syncLocalCalendars = syncLocalCalendars,
                    confirmedTarget = confirmedTarget,
                    rememberedLink = rememberedLink
                )
            }
        } finally {
            explicitRequests.update { it - 1 }
        }
    }
}
