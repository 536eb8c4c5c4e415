/*
 * Holds a single pending-refresh flag: request sets it, complete clears it, and awaitRequest
 * suspends until it is set. Several requests made before complete collapse into one.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class CalendarRefreshRequest {
    private val requested = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = requested.asStateFlow()

    fun request() {
        requested.value = true
    }

    fun complete() {
        requested.value = false
    }

    suspend fun awaitRequest() {
        pending.first { it }
    }
}
