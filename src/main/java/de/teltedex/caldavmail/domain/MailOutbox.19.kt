package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox(
    private val storage: SecureTextStorage,
    private val drafts: AccountMailDraftRepository,
    private val mutex: Mutex,
    private val flushMutex: Mutex,
    private val pendingDrafts: MutableStateFlow<Map<String, MailDraft>>,
    private val revision: MutableStateFlow<Long>
) {
    private var recovered = false

    suspend fun removeAccount(accountKey: String) {
        // Holds flushMutex outside mutex; keep this lock order wherever both are taken.
        flushMutex.withLock {
            mutex.withLock {
                val current = read()
                // Throws IllegalStateException while any mail of this account is still SENDING.
                check(current.none { out ->
                    out.draft.accountKey == accountKey && out.state == OutgoingMailState.SENDING
                })
                val retainedReceipts = current.mapNotNull { out ->
                    when {
                        // The account's mails are dropped; one flagged retainCalendarReplyReceipt
                        // leaves only its reply receipt.
                        out.draft.accountKey == accountKey ->
                            if (out.retainCalendarReplyReceipt) out.calendarReplyReceipt() else null
                        else -> out
                    }
                }
                write(retainedReceipts)
                pendingDrafts.update { current -> current.filterValues { draft -> draft.accountKey != accountKey } }
            }
        }
    }

    private suspend fun read(): List<OutgoingMail> {
        val decoded = storage.read(KEY)?.let(MailOutboxCodec::decode).orEmpty()
        if (recovered) return decoded

        // On the first read, mails left in SENDING by an interrupted send go back to REVIEW.
        val recoveredList = decoded.map { out ->
            if (out.state == OutgoingMailState.SENDING) {
                out.copy(state = OutgoingMailState.REVIEW)
            } else {
                out
            }
        }
        // Writes back only when a mail was reset, so an unchanged outbox does not bump the
        // revision.
        if (recoveredList != decoded) {
            write(recoveredList)
        }
        recovered = true
        return recoveredList
    }

    private suspend fun write(items: List<OutgoingMail>) {
        storage.write(KEY, MailOutboxCodec.encode(items))
        // Every write bumps the revision by one.
        revision.update { it + 1L }
    }

    private companion object {
        const val KEY = "mail-outbox-v1"
    }
}
