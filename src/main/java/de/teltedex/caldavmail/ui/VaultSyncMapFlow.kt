/*
 * Turns a flow of arbitrary values into a Unit flow by wrapping each collector for each
 * collection.
 */
package de.teltedex.caldavmail.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VaultSyncMapFlow(
    private val source: Flow<Any?>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(VaultSyncMapFlowCollector(collector))
    }
}
