/*
 * Runs the publishing synchronization only while holding the shared publishing lock.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal suspend fun synchronizeWithLock() {
    AndroidBookPublishing.lock.withLock { AndroidBookPublishing.synchronizeLocked() }
}
