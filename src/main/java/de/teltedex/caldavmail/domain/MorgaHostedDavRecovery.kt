/*
 * Recovers or retires a user's journaled hosted DAV operation after an interrupted run. Both
 * single-operation functions hold the shared operation mutex while they load the pending entry and
 * compare the server status with its fingerprint and receipts. They clear the entry only for a
 * consistent committed or cancelled outcome. The caller's guard runs after each suspending step so
 * it can stop work between steps, and a failed check throws without clearing.
 */
package de.teltedex.caldavmail.domain

import java.util.LinkedHashSet
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes retirement and recovery so no stored operation is resolved twice at once. The mutex
 * is not reentrant, so code that holds it must not call these functions again.
 */
val morgaHostedDavOperationMutex = Mutex()

internal val morgaHostedDavJournalMutex = Mutex()

/** Clears the stored operation once the server reports its epoch as closed and the outcome is consistent. */
suspend fun retireHostedDavOperation(
    userId: String,
    store: MorgaDavOperationStore,
    guard: suspend () -> Unit,
    inspect: suspend (MorgaDavPendingOperation) -> MorgaDavRecoveryStatus,
): Boolean = morgaHostedDavOperationMutex.withLock {
    guard()
    // An empty store counts as already retired.
    val pending = store.load(userId) ?: return@withLock true
    pending.validate()
    var status = inspect(pending)
    guard()
    // A fingerprint mismatch or an open epoch throws, and the entry stays stored.
    require(status.epochClosed && status.fingerprint == pending.fingerprint)
    if (status.status == "unresolved") {
        require(status.receipt == null && status.teamReceipt == null)
        // An unresolved status is settled by the receipt already stored with the operation.
        status = when {
            pending.receipt != null -> status.copy(status = "committed", receipt = pending.receipt)
            pending.teamReceipt != null -> status.copy(status = "committed", teamReceipt = pending.teamReceipt)
            else -> return@withLock false
        }
    }
    require(status.status in setOf("committed", "cancelled"))
    if (status.status == "committed") {
        require(pending.fingerprint != null)
        if (pending.team == null) {
            require(status.teamReceipt == null)
            val receipt = requireNotNull(status.receipt)
            pending.validateReceipt(receipt)
            // A stored receipt must be the one the server reports now.
            pending.receipt?.let { require(it == receipt) }
        } else {
            require(status.receipt == null); val receipt = requireNotNull(status.teamReceipt)
            receipt.validate(pending)
            pending.teamReceipt?.let { require(it == receipt) }
        }
    } else {
        // A cancelled operation may carry no receipt on either side.
        require(
            status.receipt == null && status.teamReceipt == null &&
                pending.receipt == null && pending.teamReceipt == null
        )
    }
    // Clearing happens only after every check above has passed.
    store.clear(userId)
    guard()
    true
}

/** Retires pending operations whose collection and epoch are not in [available]; returns the IDs still pending. */
suspend fun retireUnavailableHostedDavOperations(
    userId: String,
    journal: MorgaDavOperationStore,
    available: Set<Pair<String, Long>>,
    http: MorgaHostedDavHttp,
    guard: suspend () -> Unit,
): Set<String> {
    guard()
    // Example: if available holds ("a", 3), a pending entry for ("a", 4) counts as unavailable
    // because its epoch differs.
    val unavailable = journal.pending(userId).filterNot {
        (it.collectionId to it.epoch) in available
    }
    // Keeps collection IDs in first-seen order and drops duplicates.
    val remaining = LinkedHashSet<String>()
    for (pending in unavailable) {
        try {
            val cleared = retireHostedDavOperation(
                userId,
                journal.forCollection(pending.collectionId, pending.epoch),
                guard,
            ) {
                MorgaHostedDavOperations(http, it.collectionId, it.epoch).retiredStatus(it)
            }
            if (!cleared) remaining.add(pending.collectionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            guard()
            remaining.add(pending.collectionId)
        }
    }
    return remaining
}

/** Resolves the stored operation under the operation mutex, acknowledges a committed receipt and clears it. */
suspend fun recoverHostedDavOperation(
    userId: String,
    store: MorgaDavOperationStore,
    guard: suspend () -> Unit,
    inspect: suspend (MorgaDavPendingOperation, Boolean) -> MorgaDavRecoveryStatus,
    acknowledge: suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    acknowledgeTeam: suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit = { _, _ ->
        error("Der Team-DAV-Wiederanlauf benötigt seinen Teamadapter.")
    },
): MorgaDavRecoveryStatus? = morgaHostedDavOperationMutex.withLock {
    guard()
    val pending = store.load(userId) ?: return@withLock null
    pending.validate()
    val stored = pending.receipt
    val storedTeam = pending.teamReceipt
    // A stored receipt wins, and the server is asked only when neither receipt is stored.
    var status = when {
        stored != null -> MorgaDavRecoveryStatus("committed", pending.fingerprint, stored)
        storedTeam != null -> MorgaDavRecoveryStatus("committed", pending.fingerprint, null, storedTeam)
        else -> inspect(pending, false)
    }
    guard()
    if (status.status == "missing") {
        // A missing result is inspected once more with the flag set.
        status = inspect(pending, true)
        guard()
    }
    require(status.status in setOf("committed", "cancelled") && status.fingerprint == pending.fingerprint) {
        "Die DAV-Wiederanlaufbestätigung passt nicht zum Vorgang."
    }
    if (status.status != "committed") require(status.receipt == null && status.teamReceipt == null)
    else if (pending.team != null) {
        require(status.receipt == null && pending.fingerprint != null)
        val receipt = requireNotNull(status.teamReceipt)
        // The receipt is saved before acknowledging. If the acknowledgement fails, the next run
        // finds it stored, skips inspect and acknowledges again.
        receipt.validate(pending); store.save(userId, pending.copy(teamReceipt = receipt)); guard()
        acknowledgeTeam(pending, receipt); guard()
    } else {
        require(status.teamReceipt == null)
        val receipt = requireNotNull(status.receipt)
        require(pending.fingerprint != null); pending.validateReceipt(receipt)
        store.save(userId, pending.copy(receipt = receipt)); guard()
        acknowledge(pending, receipt); guard()
    }
    // A cancelled operation reaches this point without any acknowledgement.
    store.clear(userId); guard()
    status
}
