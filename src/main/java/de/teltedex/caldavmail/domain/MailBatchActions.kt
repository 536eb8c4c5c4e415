/*
 * Validates and runs a batch action on selected messages of one mail account. executeMailBatch
 * checks the request and hands it whole to the executor's batch call. executeMailBatchSequentially
 * works message by message, keeping succeeded and failed ids in request order. Both let coroutine
 * cancellation propagate and turn other exceptions into a result.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

suspend fun executeMailBatch(
    account: AccountDraft, request: MailBatchRequest, executor: AccountMessageActionExecutor,
): MailBatchResult {
    // Rejects a request built for a different account than the one passed in.
    require(request.accountKey == accountKey(account)) { "Das Mailkonto hat sich geändert." }
    require(request.sourceMailboxId.isNotBlank() && request.sourceMailboxId != "morga-local-outbox")
    // A UID validity of zero or less is rejected, so the user must refresh the folder first.
    require(request.sourceUidValidity > 0L) { "Bitte den Mailordner aktualisieren und die Nachrichten erneut auswählen." }
    require(request.messageIds.isNotEmpty() && request.messageIds.all { it.isNotBlank() })
    if (request.action == MailBatchAction.MOVE || request.action == MailBatchAction.COPY) {
        require(request.targetMailboxId.isNotBlank() && request.targetMailboxId != "morga-local-outbox")
        // Moving or copying into the same folder path as the source is refused.
        require(!sameImapFolderPath(request.targetMailboxId, request.sourceMailboxId)) {
            "Quell- und Zielordner sind identisch."
        }
    }
    return try {
        executor.batch(account, request)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed batch.
        throw error
    } catch (error: Exception) {
        // Any other failure marks every requested message as failed and none as succeeded.
        MailBatchResult(emptySet(), request.messageIds, error)
    }
}

// Führt die Aktion Nachricht für Nachricht aus; Fehler einzelner Nachrichten werden gesammelt,
// die übrigen Nachrichten werden trotzdem bearbeitet.
suspend fun executeMailBatchSequentially(
    account: AccountDraft, request: MailBatchRequest, executor: AccountMessageActionExecutor,
): MailBatchResult {
    val succeeded = linkedSetOf<String>()
    val failed = linkedSetOf<String>()
    val targets = linkedMapOf<String, MailTransferTarget>()
    var firstError: Exception? = null
    request.messageIds.forEach { messageId ->
        try {
            val expected = request.action.readValue
            // A non-null readValue means a read-state action, which only needs setRead.
            if (expected != null) {
                val changed = executor.setRead(account, request.sourceMailboxId, messageId, expected, request.sourceUidValidity)
                check(changed.read == expected) { "Der Server hat den Lesestatus nicht bestätigt." }
            } else {
                val result = if (request.action == MailBatchAction.DELETE) {
                    executor.execute(account, request.sourceMailboxId, messageId, MailSwipeAction.DELETE, request.sourceUidValidity)
                } else {
                    executor.transfer(account, request.sourceMailboxId, messageId, request.targetMailboxId, request.action == MailBatchAction.MOVE, request.sourceUidValidity)
                }
                // DELETE and MOVE must confirm removal from the source; COPY leaves the source
                // message in place.
                if (request.action != MailBatchAction.COPY) {
                    check(result.removed) { "Der Server hat das Entfernen aus dem Quellordner nicht bestätigt." }
                }
                result.transferTarget?.let { targets[messageId] = it }
            }
            succeeded += messageId
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed += messageId
            // Each failure overwrites firstError, so the result carries the error of the last
            // failed message.
            firstError = error
        }
    }
    return MailBatchResult(succeeded, failed, firstError, transferTargets = targets)
}
