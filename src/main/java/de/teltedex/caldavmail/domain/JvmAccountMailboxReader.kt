/*
 * Reads mail for one account over IMAP and converts the protocol results into domain types,
 * running every blocking call on the IO dispatcher. Each method builds protocol settings from the
 * account draft, creates a new ImapAccountSearch or ImapMailboxReader for that call, and maps
 * headers, folders and snapshots back to domain objects. When a cached snapshot is supplied, its
 * non-blank previews for the target folder are handed to the reader keyed by message id. loadInbox
 * falls back to load whenever the cache has no inbox or that inbox is a different folder.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapAccountSearch
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import de.teltedex.caldavmail.protocol.MessageHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMailboxReader : AccountMailboxReader {
    override suspend fun searchAccount(
        account: AccountDraft,
        query: String,
        cursor: AccountMailSearchCursor?,
    ): AccountMailSearchPage = withContext(Dispatchers.IO) {
        // Pages hold at most 50 hits, and the incoming cursor is converted together with the
        // account.
        val page = ImapAccountSearch().search(
            account.toProtocolSettings(),
            query,
            cursor.protocolCursor(account),
            50,
        )
        // Every hit and the next cursor carry the same account key; next is null when the protocol
        // page reports no further page, and failed folders are passed through unchanged.
        AccountMailSearchPage(
            hits = page.hits.map { accountKey(account).let { key -> AccountMailSearchHit(key, it.mailbox.toDomainMailbox(), it.uidValidity, it.message.toDomainSummary()) } },
            next = page.next()?.let { JvmAccountMailSearchCursor(accountKey(account), it) },
            failedFolders = page.failedFolders,
        )
    }
    override suspend fun loadByUid(account: AccountDraft, mailboxId: String, uid: Long, uidValidity: Long): MailMessageSummary? = withContext(Dispatchers.IO) {
        // A null from the protocol reader yields null here instead of a summary.
        ImapMailboxReader(true).loadByUid(account.toProtocolSettings(), mailboxId, uid, uidValidity)?.toDomainSummary()
    }

    override suspend fun loadOlder(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
        beforeUid: Long,
        limit: Int,
        sent: Boolean,
    ): OlderMailboxPage = withContext(Dispatchers.IO) {
        val page = ImapMailboxReader(true)
            .loadOlder(account.toProtocolSettings(), mailboxId, uidValidity, beforeUid, limit, sent)
        // The page's UID validity and reachedStart flag are copied as returned, with only the
        // headers converted.
        OlderMailboxPage(page.uidValidity, page.messages.map(MessageHeader::toDomainSummary), page.reachedStart)
    }

    override suspend fun listFolders(account: AccountDraft): List<Mailbox> = withContext(Dispatchers.IO) {
        ImapMailboxReader().listFolders(account.toProtocolSettings()).map { it.toDomainMailbox() }
    }

    override suspend fun loadInbox(
        account: AccountDraft,
        messageLimit: Int,
        cached: MailboxSnapshot?,
    ): MailboxSnapshot = withContext(Dispatchers.IO) {
        val cachedInbox = cached
            ?.mailboxes
            ?.firstOrNull { it.role == MailboxRole.INBOX }
        // Cached previews are only reused while the cached inbox still points at the account's inbox folder.
        if (cached == null || cachedInbox == null || !sameImapFolderPath(cachedInbox.id, inboxFolderId(account))) {
            // A null mailboxId makes load target the account's inbox, and the cache is still
            // passed so its matching previews can be offered.
            return@withContext load(account, messageLimit, mailboxId = null, cached = cached)
        }
        // Only non-blank previews from the cached inbox folder are kept, mapped by message id.
        val cachedPreviews = cached.messages
            .filter { record -> record.preview.isNotBlank() && sameImapFolderPath(record.mailboxId, cachedInbox.id) }
            .associate { record -> record.id to record.preview }
        val inboxSnapshot = ImapMailboxReader(true)
            .loadInbox(
                account.toProtocolSettings(),
                messageLimit,
                ImapMailboxReader.CachedPreviews(
                    cachedInbox.id,
                    cached.uidValidity,
                    cachedPreviews,
                ),
            )
            .toDomainSnapshot()
        // single() throws unless the inbox load returned exactly one mailbox.
        val loadedInbox = inboxSnapshot.mailboxes.single()
        val current = cached.mailboxes.firstOrNull { it.role == MailboxRole.INBOX }
        // The cached display name and delimiter win over the freshly loaded values, which are used
        // only where the cached ones are null.
        val inbox = loadedInbox.copy(
            displayName = current?.displayName ?: loadedInbox.displayName,
            hierarchyDelimiter = current?.hierarchyDelimiter
                ?: loadedInbox.hierarchyDelimiter,
        )
        // Entries with the inbox role are swapped for the refreshed inbox, while the other cached
        // folders keep their order.
        val mailboxes = cached.mailboxes.map {
            if (it.role == MailboxRole.INBOX) inbox else it
        }
        inboxSnapshot.copy(
            mailboxes = if (mailboxes.any { it.id == inbox.id }) mailboxes else listOf(inbox) + mailboxes,
        )
    }

    override suspend fun load(
        account: AccountDraft,
        messageLimit: Int,
        mailboxId: String?,
        cached: MailboxSnapshot?,
    ): MailboxSnapshot = withContext(Dispatchers.IO) {
        // Previews are matched against this resolved path, so a null mailboxId compares cached
        // records with the inbox folder id.
        val targetMailboxId = mailboxId ?: inboxFolderId(account)
        val cachedPreviews = cached
            ?.messages
            .orEmpty()
            .filter { record -> record.preview.isNotBlank() && sameImapFolderPath(record.mailboxId, targetMailboxId) }
            .associate { record -> record.id to record.preview }
        val diagnosticClient = defaultDiagnosticService()
        // With a limit of 50, three usable previews and no folder given, the scope reads "limit=50
        // cached=3 explicitFolder=false".
        val diagnosticScope = "limit=$messageLimit " +
            "cached=${cachedPreviews.size} explicitFolder=${mailboxId != null}"
        val diagnosticOperation = "mailbox.load"
        diagnosticClient.info("$diagnosticOperation.start", diagnosticScope, extendedOnly = true)
        val snapshot = try {
            // Cached previews reach the reader only when a snapshot was given; otherwise null is
            // passed.
            ImapMailboxReader(true)
                .load(
                    account.toProtocolSettings(),
                    messageLimit,
                    mailboxId,
                    cached?.let { snapshot ->
                        ImapMailboxReader.CachedPreviews(
                            targetMailboxId,
                            snapshot.uidValidity,
                            cachedPreviews,
                        )
                    },
                ).also {
                    diagnosticClient.info("$diagnosticOperation.success", diagnosticScope, extendedOnly = true)
                }
        } catch (error: Throwable) {
            // The failure is logged with the same scope and then rethrown unchanged, so callers
            // still receive the original error.
            diagnosticClient.error(diagnosticOperation, error, diagnosticScope)
            throw error
        }
        snapshot.toDomainSnapshot()
    }
}
