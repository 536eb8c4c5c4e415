/*
 * Runs a block under cloudSessionMutex, calling the guard both right before and right after it.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

private class HostedDavEngineLock(private val guard: suspend () -> Unit) {
    suspend operator fun invoke(block: suspend () -> Unit) {
        cloudSessionMutex.withLock {
            guard()
            block()
            guard()
        }
    }
}
