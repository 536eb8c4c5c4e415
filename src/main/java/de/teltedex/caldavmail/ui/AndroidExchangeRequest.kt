package de.teltedex.caldavmail.ui

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges an external pick flow to a suspending call: [pick] launches the flow and
 * suspends until [complete] delivers its answer.
 */
class AndroidExchangeRequest {

    /** The slot the launched external flow answers; null while no pick is in flight. */
    var pending: CompletableDeferred<Uri?>? = null

    fun complete(value: Uri?) {
        // Ignored when no pick is pending or the slot was already answered.
        pending?.complete(value)
    }

    /**
     * Begins a pick and suspends until the launched external flow answers. The slot is
     * cleared again whether the wait finishes, fails or is cancelled.
     */
    suspend fun pick(launch: () -> Unit): Uri? {
        // Only one pick may be in flight at a time.
        check(pending == null)
        val slot = CompletableDeferred<Uri?>()
        // Set before launch() so an answer delivered while launch() runs still finds the slot.
        pending = slot
        try {
            launch()
            return slot.await()
        } finally {
            pending = null
        }
    }
}
