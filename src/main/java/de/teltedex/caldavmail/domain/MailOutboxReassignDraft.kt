package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class MailOutboxReassignDraft(
    private val previous: MailDraft,
    private val outbox: MailOutbox,
    private val account: AccountDraft,
    private val replacement: MailDraft
) {
    suspend fun reassign(): MailDraft {
        // MIME is recovered only when the local copy is empty but a remote copy exists; otherwise
        // the draft is used unchanged.
        val original = if (previous.encodedMime.isBlank() && previous.remoteUid.isNotBlank()) {
            // 1. Take the MIME content from the matching unprepared draft in the outbox, if there is one
            val recoveryMime = outbox.mutex.withLock {
                outbox.read()
                    .firstOrNull {
                        it.state == OutgoingMailState.DRAFT && !it.prepared && it.draft.id == previous.id && it.draft.accountKey == previous.accountKey && it.draft.hasSameRemoteLocation(previous)
                    }
                    ?.draft?.encodedMime?.takeIf { it.isNotBlank() }
            } ?: run {
                // 2. Otherwise load the draft from its remote location
                val remote = outbox.drafts.load(account, previous.remoteMailboxId, previous.remoteUid, previous.remoteUidValidity)
                // The matching id guards against a different message now occupying that UID. If it
                // does not match, error throws and reassignment stops before anything is staged.
                if (remote.id == previous.id && remote.encodedMime.isNotBlank()) {
                    remote.encodedMime
                } else {
                    return@run error("Der ursprüngliche IMAP-Entwurf konnte nicht sicher identifiziert werden.")
                }
            }
            previous.copy(encodedMime = recoveryMime)
        } else {
            previous
        }
        // The replacement keeps its own MIME only when the original has none.
        val next = replacement.copy(encodedMime = original.encodedMime.ifBlank { replacement.encodedMime })

        // 3. Stage the original draft and flush the outbox drafts
        outbox.stage(original)
        outbox.flushDrafts()

        // 4. The original draft must still be in the outbox as a draft
        outbox.mutex.withLock {
            val isPreserved = outbox.read().any {
                it.draft.id == previous.id && it.draft.accountKey == previous.accountKey && it.state == OutgoingMailState.DRAFT
            }
            // Throws before discard, so the remote copy is removed only while the outbox still
            // holds it.
            check(isPreserved)
        }

        // 5. Discard the original draft (outside of the lock)
        outbox.drafts.discard(account, original)

        // 6. Replace the outbox entry with the new draft
        outbox.mutex.withLock {
            outbox.write(
                outbox.read().map {
                    if (it.draft.id == previous.id) OutgoingMail(next, OutgoingMailState.DRAFT) else it
                }
            )
        }
        return next
    }
}
