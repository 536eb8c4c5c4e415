/*
 * Adapts the account draft repository contract to an IMAP draft service. Each operation switches
 * to the IO dispatcher and creates a fresh service instance. Account settings and local drafts are
 * converted to protocol types before each call, and loaded protocol drafts are mapped back to
 * MailDraft values keyed by the account. Conflict, unavailable and preparation failures from the
 * service are rethrown as domain exceptions, while other errors propagate unchanged.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.MailPreparationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmMailDraftRepository : AccountMailDraftRepository {
    override suspend fun loadAsNew(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft = withContext(Dispatchers.IO) {
        val item = ImapDraftService()
            .loadAsNew(account.toProtocolSettings(), mailboxId, uid, uidValidity)
        // A draft loaded as new starts without reply headers, UID validity or alias.
        MailDraft(
            id = item.id,
            accountKey = accountKey(account),
            to = item.to,
            cc = item.cc,
            bcc = item.bcc,
            subject = item.subject,
            body = item.body,
            remoteMailboxId = item.mailboxId,
            remoteUid = item.uid,
            encodedMime = item.encodedMime,
            bodyHtml = item.bodyHtml,
        )
    }

    /**
     * Unlike loadAsNew, this keeps the remote reply headers, UID validity and alias through
     * toLocalDraft.
     */
    override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft = withContext(Dispatchers.IO) {
        ImapDraftService()
            .load(account.toProtocolSettings(), mailboxId, uid, uidValidity)
            .toLocalDraft(account)
    }

    override suspend fun save(account: AccountDraft, draft: MailDraft): MailDraft = withContext(Dispatchers.IO) {
        // The alias is checked before the server is contacted, so an invalid alias stops the save
        // without any remote write.
        validateMailDraftAlias(account, draft)
        try {
            val saved = ImapDraftService().save(account.toProtocolSettings(), draft.toProtocolDraft())
            // The result keeps every local field but takes the stored location, UID validity and
            // encoded MIME from the server's answer, so callers should continue with this copy
            // rather than the draft they passed in.
            draft.copy(
                remoteMailboxId = saved.mailboxId,
                remoteUid = saved.uid,
                remoteUidValidity = saved.uidValidity,
                encodedMime = saved.encodedMime,
            )
        } catch (exception: ImapDraftService.DraftConflictException) {
            // Only conflicts are translated here; other service failures reach the caller as
            // thrown.
            throw MailDraftConflictException(exception)
        }
    }

    override suspend fun prepare(account: AccountDraft, draft: MailDraft): String = withContext(Dispatchers.IO) {
        try {
            // Validation runs inside the try, but only the two caught exception types below are
            // translated.
            validateMailDraftAlias(account, draft)
            ImapDraftService().prepare(account.toProtocolSettings(), draft.toProtocolDraft())
        } catch (exception: ImapDraftService.DraftUnavailableException) {
            throw MailDraftUnavailableException(exception)
        } catch (exception: MailPreparationException) {
            throw MailDraftRejectedException(exception)
        }
    }

    /**
     * No exception translation is done for removal or discard, so service errors surface directly.
     */
    override suspend fun remove(account: AccountDraft, draft: MailDraft): Unit = withContext(Dispatchers.IO) {
        ImapDraftService().remove(account.toProtocolSettings(), draft.toProtocolDraft())
    }

    override suspend fun discard(account: AccountDraft, draft: MailDraft): Unit = withContext(Dispatchers.IO) {
        ImapDraftService().discard(account.toProtocolSettings(), draft.toProtocolDraft())
    }

    override suspend fun appendSent(account: AccountDraft, encodedMime: String): Unit = withContext(Dispatchers.IO) {
        // The already encoded MIME text is passed through unchanged.
        ImapDraftService().appendSent(account.toProtocolSettings(), encodedMime)
    }

    /**
     * Copies every protocol field, including the reply headers, UID validity and alias that
     * loadAsNew leaves out.
     */
    private fun ImapDraftService.Draft.toLocalDraft(account: AccountDraft): MailDraft =
        MailDraft(
            id = id,
            accountKey = accountKey(account),
            to = to,
            cc = cc,
            bcc = bcc,
            subject = subject,
            body = body,
            remoteMailboxId = mailboxId,
            remoteUid = uid,
            encodedMime = encodedMime,
            bodyHtml = bodyHtml,
            inReplyTo = inReplyTo,
            references = references,
            remoteUidValidity = uidValidity,
            fromAlias = fromAlias,
        )
}
