/*
 * A contract pairing a permission check and request with a suspending synchronize and an
 * observable Int state.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.StateFlow

interface DeviceBookPublishing {
    val changes: StateFlow<Int>
    fun hasPermission(): Boolean
    suspend fun requestPermission(): Boolean
    suspend fun synchronize()
}
