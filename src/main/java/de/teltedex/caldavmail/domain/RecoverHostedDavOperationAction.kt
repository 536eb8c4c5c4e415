/*
 * Acknowledges a recovered hosted DAV operation for the session's user while holding the shared
 * cloud session mutex.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class RecoverHostedDavOperationAction(
	private val guard: suspend () -> Unit,
	private val acknowledge: suspend (
		accountId: String,
		operation: MorgaDavPendingOperation,
		receipt: MorgaDavOperationReceipt
	) -> Unit,
	private val session: MorgaCloudSession
) {
	suspend operator fun invoke(
		operation: MorgaDavPendingOperation,
		receipt: MorgaDavOperationReceipt
	) = cloudSessionMutex.withLock {
		guard()
		acknowledge(session.userId, operation, receipt)
		// Guard runs again after acknowledging, still inside the lock.
		guard()
	}
}
