package de.teltedex.caldavmail.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Emits a sync trigger immediately and then once per minute
internal val vaultSyncPeriodicBlock: suspend FlowCollector<Unit>.() -> Unit = {
    while (true) {
        emit(Unit)
        // The delay starts after emit returns, so a slow sync pushes later ticks back.
        delay(60000L)
    }
}
