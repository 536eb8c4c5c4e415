package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val mutex: Mutex,
    private val scanMutex: Mutex,
) {
    private val explicitRequests = MutableStateFlow(0)
    private val attemptsByAccount = mutableMapOf<String, MutableMap<String, Long>>()

    /**
     * Selects the mail accounts to check, scans their folders for calendar mail receipts
     * and processes each pending receipt under [mutex]. Stops as soon as [canContinue]
     * returns false.
     */
    suspend fun synchronize(
        accounts: List<AccountDraft>,
        preferences: MailPreferences,
        mailAccountKey: String?,
        scheduledOnly: Boolean,
        canContinue: suspend () -> Boolean,
    ) {
        scanMutex.withLock {
            val mailAccounts = accounts.filter { supportsMail(it) }
            // Forgets attempt history for accounts that no longer support mail.
            attemptsByAccount.keys.retainAll(mailAccounts.mapTo(HashSet()) { calendarMailMonitorStorageKey(it) })
            mailAccounts
                .filter { account ->
                    (mailAccountKey == null || accountKey(account) == mailAccountKey) &&
                        (!scheduledOnly || hasScheduledMailSync(account))
                }
                .forEach { account ->
                    if (!canContinue()) return@withLock
                    val storageKey = calendarMailMonitorStorageKey(account)
                    // Stored entries: "C<folder>\n<cursor>" per folder and "S<sender>\n<raw>" per signal.
                    var existing: Set<String> = storage.read(storageKey)
                        ?.let { StorageCodec.decodeStringSet(it) }
                        ?: emptySet()
                    val inbox = inboxFolderId(account)
                    val folderIds = listOf(inbox) + additionalCalendarMailFolderIds(
                        preferences.calendarMailFolders[accountKey(account)].orEmpty(),
                        inbox,
                    )
                    val received = linkedSetOf<String>()
                    folderIds.forEach { folderId ->
                        if (!canContinue()) return@withLock
                        // The trailing newline keeps folder "a" from matching the cursor entry of
                        // folder "ab".
                        val prefix = "C$folderId\n"
                        val cursorEntry = existing.firstOrNull { it.startsWith(prefix) }
                        try {
                            val page = gateway.scan(account, folderId, cursorEntry?.removePrefix(prefix).orEmpty())
                            if (!canContinue()) return@withLock
                            val pageReceipts = page.signals.map { (uid, title) -> "S$uid\n$title" }
                            // Replaces this folder's old cursor entry with the new cursor and adds
                            // the page's receipts. Storage is written only when the set actually
                            // changed.
                            val updated = existing
                                .let { values -> cursorEntry?.let(values::minus) ?: values }
                                .plus("$prefix${page.cursor}")
                                .plus(pageReceipts)
                            if (updated != existing) {
                                storage.write(storageKey, StorageCodec.encodeStringSet(updated))
                            }
                            // Only receipts not already stored count as newly received. Older
                            // stored ones reach processing only through the attempt history.
                            received += pageReceipts.filterNot(existing::contains)
                            existing = updated
                        } catch (cancelled: CancellationException) {
                            // Rethrown so coroutine cancellation is not swallowed by the catch-all
                            // below.
                            throw cancelled
                        } catch (e: Exception) {
                            // A folder that fails is skipped; the remaining folders are still scanned.
                        }
                    }
                    val now = currentMorgaEpochMillis()
                    val accountAttempts = attemptsByAccount.getOrPut(storageKey) { mutableMapOf() }
                    // Drops attempt times for receipts no longer in the stored set.
                    accountAttempts.keys.retainAll(existing)
                    val pending = pendingCalendarMailReceipts(existing, received, accountAttempts, now)
                    for (receipt in pending) {
                        if (!canContinue()) return@withLock
                        // Recorded before processing, so a failed or unhandled receipt still keeps
                        // its attempt time.
                        accountAttempts[receipt] = now
                        try {
                            // The uid runs up to the first newline and the title is everything
                            // after it, so titles may contain newlines but uids cannot.
                            val separator = receipt.indexOf('\n')
                            val signal = gateway.parse(
                                receipt.substring(1, separator),
                                receipt.substring(separator + 1),
                            )
                            val handled = mutex.withLock {
                                process(
                                    mailAccount = account,
                                    accounts = accounts,
                                    signal = signal,
                                    canContinue = { explicitRequests.value == 0 && canContinue() },
                                )
                            }
                            if (!handled) continue
                            // If stopped here, the handled receipt stays stored.
                            if (!canContinue()) return@withLock
                            val next = existing - receipt
                            // A receipt leaves storage only after process reports it handled.
                            storage.write(storageKey, StorageCodec.encodeStringSet(next))
                            existing = next
                            accountAttempts.remove(receipt)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            // A receipt that fails is skipped; it stays in the stored set.
                        }
                    }
                    // Removes empty per-account maps so attemptsByAccount only keeps accounts with
                    // outstanding attempts.
                    if (accountAttempts.isEmpty()) {
                        attemptsByAccount.remove(storageKey)
                    }
                }
        }
    }
}
