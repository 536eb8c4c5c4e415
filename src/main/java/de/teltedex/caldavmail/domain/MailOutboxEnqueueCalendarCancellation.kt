/*
 * Runs the cancel callback, then, holding the outbox mutex, rewrites the stored list so the entry
 * whose draft id matches the saved draft becomes queued and prepared with the encoded MIME.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal suspend fun MailOutbox.enqueueCalendarCancellation(
    cancelEvent: suspend () -> Unit,
    saved: MailDraft,
    encoded: String,
) {
    // This runs before the lock is taken, so it is not serialized with other outbox changes.
    cancelEvent()
    mutex.withLock {
        // If no id matches, the list is written back unchanged and nothing is added.
        val items = read().map { current ->
            if (current.draft.id == saved.id) {
                OutgoingMail(
                    draft = saved.copy(
                        encodedMime = encoded,
                    ),
                    state = OutgoingMailState.QUEUED,
                    prepared = true,
                )
            } else {
                current
            }
        }
        write(items)
    }
}
