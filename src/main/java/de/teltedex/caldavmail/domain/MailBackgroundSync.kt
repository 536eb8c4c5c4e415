package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

fun NewMailNotificationTarget.isStaleForInbox(account: AccountDraft, snapshot: MailboxSnapshot): Boolean {
    if (
        accountKey != accountKey(account) ||
        snapshot.uidValidity <= 0L ||
        snapshot.mailboxes.none { it.role == MailboxRole.INBOX && sameImapFolderPath(it.id, inboxFolderId(account)) }
    ) {
        // If the account, UIDVALIDITY or configured INBOX can't be matched, the target can't be
        // judged against this snapshot, so it is kept rather than reported stale.
        return false
    }
    // Stale when the target points outside the configured INBOX or to another UIDVALIDITY epoch.
    return !sameImapFolderPath(mailboxId, inboxFolderId(account)) || uidValidity != snapshot.uidValidity
}

fun mailAccountForWorkspaceRequest(
    request: WorkspaceOpenRequest,
    accounts: List<AccountDraft>,
): AccountDraft? {
    // The key from mailTarget takes precedence over mailAccountKey; a blank key counts as absent.
    val accountKey = (request.mailTarget?.accountKey ?: request.mailAccountKey)?.takeIf { it.isNotBlank() }
    if (accountKey == null) return null
    if (request.section != AppSection.MAIL) return null
    return accounts.firstOrNull { account ->
        supportsMail(account) && accountKey(account) == accountKey
    }
}

fun NewMailNotificationTarget.uidNumber(): Long? {
    // IMAP UIDs are non-zero 32-bit unsigned values, so only 1..4294967295 is accepted. The
    // round-trip check rejects non-canonical forms: "007" parses to 7, which prints as "7", so it
    // yields null.
    return uid.toLongOrNull()?.takeIf { it in 1L..4_294_967_295L && it.toString() == uid }
}

suspend fun resolveMailNotificationTarget(
    target: NewMailNotificationTarget,
    account: AccountDraft,
    snapshot: MailboxSnapshot?,
    fromCache: Boolean,
    reader: AccountMailboxReader,
): MailMessageSummary? {
    val uid = target.uidNumber() ?: return null
    if (
        target.uidValidity <= 0L ||
        target.accountKey != accountKey(account) ||
        !sameImapFolderPath(target.mailboxId, inboxFolderId(account))
    ) {
        return null
    }
    // A live snapshot with a known, different UIDVALIDITY means the stored UID now names another
    // message.
    if (!fromCache && (snapshot?.uidValidity ?: 0L) > 0L && snapshot?.uidValidity != target.uidValidity) {
        return null
    }

    // Messages from a cached snapshot are only used as a fallback when the server lookup fails.
    val cached = snapshot
        ?.takeIf { it.uidValidity == target.uidValidity }
        ?.messages
        ?.firstOrNull { it.matchesNotificationTarget(target) }
    // A cached hit is returned directly only when the snapshot came from the server; a snapshot
    // read from the cache still gets a server lookup first.
    if (cached != null && !fromCache) return cached

    return try {
        reader.loadByUid(account, target.mailboxId, uid, target.uidValidity)
            ?.takeIf { it.matchesNotificationTarget(target) }
    } catch (error: Exception) {
        // Cancellation is rethrown rather than answered with the cached message, so a cancelled
        // coroutine stops instead of continuing with stale data.
        if (error is CancellationException) throw error
        cached ?: throw error
    }
}

private fun MailMessageSummary.matchesNotificationTarget(target: NewMailNotificationTarget): Boolean =
    id == target.uid && sameImapFolderPath(mailboxId, target.mailboxId)

fun planMailNotificationExpansion(
    pendingTags: List<String>,
    activeTags: List<String>,
    limit: Int,
): MailNotificationExpansion {
    val activeExact = activeTags.toSet()
    val candidates = pendingTags.distinct().filterNot { it in activeExact }
    val availableSlots = (limit - activeTags.size).coerceAtLeast(0)
    // This is negative when candidates fit. Example: limit 4, 2 active, 3 candidates gives 2 slots
    // and an overflow of 1, so all 3 are shown. With 4 candidates the overflow is 2, and only 2
    // are shown.
    val summaryCount = candidates.size - availableSlots
    // When exactly one tag overflows, it is shown as well instead of being held back.
    val releasableOverflow = summaryCount == 1 && activeTags.size <= limit
    val visibleCount = if (releasableOverflow) availableSlots + 1 else availableSlots
    return MailNotificationExpansion(
        candidates.take(visibleCount).toSet(),
        releasableOverflow,
    )
}

fun newMailNotificationTarget(
    account: AccountDraft,
    snapshot: MailboxSnapshot,
    message: MailMessageSummary,
): NewMailNotificationTarget? {
    if (
        snapshot.uidValidity <= 0L ||
        (message.id.toLongOrNull() ?: 0L) <= 0L ||
        !sameImapFolderPath(message.mailboxId, inboxFolderId(account))
    ) {
        return null
    }
    return NewMailNotificationTarget(
        accountKey = accountKey(account),
        mailboxId = message.mailboxId,
        uid = message.id,
        uidValidity = snapshot.uidValidity,
    )
}

/**
 * Attempts 0 and 1 are retried; from attempt 2 on there is no retry.
 */
internal fun shouldRetryMailBackgroundSync(attempt: Int): Boolean = attempt < 2

internal suspend fun refreshInboxWithCacheRetry(
    account: AccountDraft,
    cache: OfflineCache,
    canSave: suspend () -> Boolean,
    load: suspend (MailboxSnapshot?) -> MailboxSnapshot,
): InboxRefreshResult? {
    // The save only succeeds if the cache still holds previous, so a concurrent writer forces a
    // reload and a second attempt. canSave is rechecked after load because load suspends.
    repeat(2) {
        if (!canSave()) return null
        val previous = cache.loadMailbox(account)
        val current = load(previous)
        if (!canSave()) return null
        if (cache.saveInboxIfUnchanged(account, previous, current)) {
            return InboxRefreshResult(
                snapshot = current,
                newMessages = newlyArrivedInboxMessages(previous, current),
            )
        }
    }
    // After two lost races, the cached snapshot is returned with no new messages, so arrivals are
    // never computed against an outdated baseline.
    return cache.loadMailbox(account)?.let {
        InboxRefreshResult(it, newMessages = emptyList())
    }
}

internal fun notificationAccountForInboxRefresh(
    refreshed: AccountDraft,
    accounts: List<AccountDraft>,
): AccountDraft? = currentAccountForInboxRefresh(refreshed, accounts)
    ?.takeIf { it.notifyNewMail }

/**
 * Finds the current version of the refreshed mail account, provided its IMAP
 * connection settings, INBOX and credentials are unchanged.
 */
internal fun currentAccountForInboxRefresh(
    refreshed: AccountDraft,
    accounts: List<AccountDraft>,
): AccountDraft? {
    val refreshedCredentials = refreshed.resolvedConnectionCredentials()
    // A refresh that ran with older server, INBOX or login settings is not attributed to the
    // edited account.
    return accounts.firstOrNull { current ->
        supportsMail(current) &&
            accountKey(current).equals(accountKey(refreshed), ignoreCase = true) &&
            current.imapHost.equals(refreshed.imapHost, ignoreCase = true) &&
            current.imapPort == refreshed.imapPort &&
            current.imapTlsMode == refreshed.imapTlsMode &&
            current.authentication == refreshed.authentication &&
            sameImapFolderPath(inboxFolderId(current), inboxFolderId(refreshed)) &&
            current.resolvedConnectionCredentials().let {
                it.mailUsername == refreshedCredentials.mailUsername &&
                    it.mailPassword == refreshedCredentials.mailPassword
            }
    }
}

/**
 * Selects unread INBOX messages that arrived since the previous snapshot,
 * using the previous UIDNEXT when it is known.
 */
fun newlyArrivedInboxMessages(
    previous: MailboxSnapshot?,
    current: MailboxSnapshot,
): List<MailMessageSummary> {
    val previousInbox = previous?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX } ?: return emptyList()
    val currentInbox = current.mailboxes.firstOrNull { it.role == MailboxRole.INBOX } ?: return emptyList()
    if (!sameImapFolderPath(previousInbox.id, currentInbox.id)) return emptyList()
    // UIDs from different UIDVALIDITY epochs are not comparable, so nothing is reported.
    if (previous.uidValidity <= 0L || previous.uidValidity != current.uidValidity) return emptyList()

    val previousMessages = previous.messages.filter { sameImapFolderPath(it.mailboxId, previousInbox.id) }
    val currentMessages = current.messages.filter { sameImapFolderPath(it.mailboxId, currentInbox.id) }
    if (previous.uidNext > 0L) {
        // Every UID assigned after the previous poll is at least the previous UIDNEXT.
        return currentMessages.filter { message ->
            !message.isRead &&
                message.id.toLongOrNull()?.let { uid -> uid >= previous.uidNext } == true
        }
    }
    // Without UIDNEXT, an INBOX that was empty and had no unread messages makes every current
    // unread message new.
    val beforeKnownUnread = previousInbox.unreadCount == 0
    return if (previousMessages.isEmpty() && beforeKnownUnread) {
        currentMessages.filterNot { it.isRead }
    } else {
        newlyArrivedUnreadMessages(previousMessages, currentMessages)
    }
}

/** Selects unread messages of [current] that are newer than everything in [previous]. */
internal fun newlyArrivedUnreadMessages(
    previous: List<MailMessageSummary>,
    current: List<MailMessageSummary>,
): List<MailMessageSummary> {
    if (previous.isEmpty() || current.isEmpty()) return emptyList()
    if (!sameImapFolderPath(previous.first().mailboxId, current.first().mailboxId)) return emptyList()
    val seen = previous.mapTo(HashSet()) { it.id }
    val previousUids = previous.mapNotNull { it.id.toLongOrNull() }
    // Any non-numeric ID disables UID comparison, and list position is used instead.
    val newMessages = if (previousUids.size != previous.size) {
        // Without numeric IDs, take the messages listed before the first known one;
        // timestamps are only used when no known message is listed.
        val firstSeenIndex = current.indexOfFirst { seen.contains(it.id) }
        if (firstSeenIndex >= 0) {
            current.take(firstSeenIndex)
        } else {
            val latestKnownTime = previous.maxOf { it.receivedAtEpochMillis }
            current.filter { it.id !in seen && it.receivedAtEpochMillis > latestKnownTime }
        }.filterNot { it.id in seen }
    } else {
        val highestPreviousUid = previousUids.max()
        current.filter { message ->
            message.id !in seen &&
                message.id.toLongOrNull()?.let { it > highestPreviousUid } == true
        }
    }
    return newMessages.filter { !it.isRead }
}
