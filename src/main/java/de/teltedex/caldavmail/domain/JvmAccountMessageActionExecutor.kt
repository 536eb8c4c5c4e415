/*
 * Runs IMAP message actions for an account: each method converts the domain account to protocol
 * settings, calls a fresh ImapMessageActionService on the IO dispatcher, and converts the protocol
 * result back to a domain result. Every method except undoTransfer follows the same order: log a
 * start event, call the service, log success, and on failure log the error and rethrow it. Domain
 * enums reach the protocol layer through valueOf on their names, so the constant names on both
 * sides must match. No state is kept between calls.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageActionService
import de.teltedex.caldavmail.protocol.MessageAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class JvmAccountMessageActionExecutor : AccountMessageActionExecutor {
    override suspend fun execute(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        action: MailSwipeAction,
        expectedUidValidity: Long,
    ): MessageActionResult = withContext(Dispatchers.IO) {
        // The event key gets the suffixes .start and .success for info entries, while errors are
        // logged under the bare key.
        val diagnostics = defaultDiagnosticService()
        val event = "message.action"
        val detail = "action=${action.name}"

        diagnostics.info("$event.start", detail, true)
        val result = try {
            // MessageAction.valueOf throws IllegalArgumentException for a name with no protocol
            // counterpart; because it runs inside the try, that failure is logged and rethrown
            // like a service error.
            ImapMessageActionService().execute(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                MessageAction.valueOf(action.name),
                expectedUidValidity,
            ).also {
                diagnostics.info("$event.success", detail, true)
            }
        } catch (error: Throwable) {
            diagnostics.error(event, error, detail)
            // Catching Throwable also catches cancellation; rethrowing it keeps cancellation and
            // failures visible to the caller after they are logged.
            throw error
        }
        result.toMessageActionResult()
    }

    override suspend fun transfer(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        targetMailboxId: String,
        move: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        val event = "message.transfer"
        // Only the move flag goes into the log detail, not the mailbox ids.
        val detail = "move=$move"

        diagnostics.info("$event.start", detail, true)
        val result = try {
            ImapMessageActionService().transfer(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                targetMailboxId,
                move,
                expectedUidValidity,
            ).also {
                diagnostics.info("$event.success", detail, true)
            }
        } catch (error: Throwable) {
            diagnostics.error(event, error, detail)
            throw error
        }
        result.toMessageActionResult()
    }

    override suspend fun undoTransfer(
        account: AccountDraft,
        target: MailTransferTarget,
        sourceMailboxId: String,
        sourceUidValidity: Long,
        removeCopy: Boolean,
    ) = withContext(Dispatchers.IO) {
        // Unlike the other methods, this call writes no diagnostics, so its failures reach the
        // caller unlogged.
        ImapMessageActionService().undoTransfer(
            account.toProtocolSettings(),
            target.toProtocolTarget(),
            sourceMailboxId,
            sourceUidValidity,
            removeCopy,
        )
        // Returning Unit discards the service result, so the method's inferred return type is
        // Unit.
        Unit
    }

    override suspend fun setRead(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        read: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        val event = "message.read"
        val detail = "read=$read"

        diagnostics.info("$event.start", detail, true)
        val result = try {
            ImapMessageActionService().setRead(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                read,
                expectedUidValidity,
            ).also {
                diagnostics.info("$event.success", detail, true)
            }
        } catch (error: Throwable) {
            diagnostics.error(event, error, detail)
            throw error
        }
        // The result is built directly from the removed and read flags rather than through a
        // conversion extension.
        MessageActionResult(result.isRemoved, result.isRead)
    }

    override suspend fun batch(account: AccountDraft, request: MailBatchRequest): MailBatchResult = withContext(Dispatchers.IO) {
        // The Job is read here, on the coroutine, so the stop check below can run from inside the
        // blocking service call. If there is no Job, that check is always false and the batch runs
        // to the end.
        val currentJob = coroutineContext[Job]
        val diagnostics = defaultDiagnosticService()
        val event = "message.batch"
        // For example, a batch of three message ids logs the action name followed by count=3.
        val detail = "action=${request.action.name};count=${request.messageIds.size}"

        diagnostics.info("$event.start", detail, true)
        val result = try {
            ImapMessageActionService().batch(
                account.toProtocolSettings(),
                request.sourceMailboxId,
                request.messageIds,
                request.targetMailboxId,
                ImapMessageActionService.BatchAction.valueOf(request.action.name),
                request.sourceUidValidity,
                // Lets the batch stop once this coroutine is no longer active.
                { currentJob != null && !currentJob.isActive },
            ).also {
                diagnostics.info("$event.success", detail, true)
            }
        } catch (error: Throwable) {
            diagnostics.error(event, error, detail)
            throw error
        }
        result.toMailBatchResult()
    }
}
