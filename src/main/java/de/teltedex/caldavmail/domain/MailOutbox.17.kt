package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    private var recovered = false
    internal val mutex = Mutex()

    // Moves a queued (or invalid, unprepared) mail back to the draft state so it can be edited again.
    suspend fun editQueued(id: String, accountKey: String) = mutex.withLock {
        val items = read()
        // single throws unless exactly one mail matches both id and account.
        val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
        // && binds tighter than ||, so INVALID mail passes only when not prepared, while QUEUED
        // passes regardless; entries in "@calendar" never pass.
        check((current.state == OutgoingMailState.QUEUED || current.state == OutgoingMailState.INVALID && !current.prepared) && current.draft.remoteMailboxId != "@calendar")
        write(items.map {
            if (it.draft.id == id) it.copy(state = OutgoingMailState.DRAFT) else it
        })
    }

    // Replaces a mail whose draft content went missing with a fresh draft under a new record id.
    internal suspend fun recoverMissingDraftForEditing(id: String, accountKey: String): MailDraft = mutex.withLock {
        val items = read()
        val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
        check(current.state == OutgoingMailState.DRAFT_MISSING && !current.prepared && current.draft.encodedMime.isBlank())
        val recovered = current.draft.copy(
            id = newCalendarRecordId(),
            remoteMailboxId = "",
            remoteRecordId = "",
            syncedAt = 0L
        )
        val mapped = items.map {
            // Matches the whole record by equality rather than by id, so only the checked entry is
            // replaced.
            if (it == current) OutgoingMail(recovered, OutgoingMailState.DRAFT) else it
        }
        write(mapped)
        recovered
    }

}
