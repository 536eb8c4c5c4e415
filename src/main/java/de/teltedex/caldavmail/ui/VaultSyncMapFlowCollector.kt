/*
 * Forwards one Unit downstream for each numeric source value.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.FlowCollector

class VaultSyncMapFlowCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Number).toLong()
        downstream.emit(Unit)
    }
}
