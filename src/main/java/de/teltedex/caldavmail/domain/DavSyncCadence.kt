/*
 * Throttles sync actions per source, persisting the last attempt's time, optional range and
 * success flag in preferences under a hashed key. run serializes callers per source, skips the
 * action unless forced or due, writes a pending attempt first, then keeps it as successful or
 * restores the prior record. isDue checks timing alone.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavSyncCadence(
    private val preferences: PreferencesStore,
    private val now: () -> Long = { currentMorgaEpochMillis() },
) {
    private val lock = Mutex()
    // Per-source mutexes made on demand; lock guards only this map.
    private val locks = mutableMapOf<String, Mutex>()

    private fun key(source: String) = "dav-sync-${secureStorageKeyHash(source)}"

    private data class State(
        val stamp: Long,
        val from: Long?,
        val to: Long?,
        val success: Boolean,
    ) {
        /**
         * Failed records cover nothing; a request without a range is covered by any success;
         * otherwise the stored range must enclose it, e.g. 0..100 covers 10..50 but not 10..150.
         */
        fun covers(from: Long?, to: Long?): Boolean {
            if (!success) return false
            if (from == null) return true
            return this.from != null && this.to != null && from >= this.from &&
                requireNotNull(to) <= this.to
        }

        fun encode(): String = CollectionFields.encode(
            *arrayOf(
                stamp.toString(),
                from?.toString().orEmpty(),
                to?.toString().orEmpty(),
                if (success) "1" else "0",
            ),
        )
    }

    // Unreadable or malformed entries count as no stored state; cancellation still propagates.
    private suspend fun read(source: String): State? = try {
        val fields = CollectionFields.decode(
            preferences.loadUiValue(key(source)) ?: return null,
        )
        require(fields.size == 4 && fields[3] in setOf("0", "1"))
        State(fields[0].toLong(), fields[1].toLongOrNull(), fields[2].toLongOrNull(), fields[3] == "1")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        null
    }

    private fun due(
        state: State?,
        minutes: Int,
        from: Long?,
        to: Long?,
        stamp: Long,
        allowRangeExtension: Boolean = true,
    ): Boolean {
        // A null delay means never due here; only force in run still proceeds.
        val delay = scheduledSyncDelayMillis(minutes) ?: return false
        // Due when there is no record, the clock moved back, the delay has elapsed, or a success
        // missed part of the range; e.g. stamp 30000 after 1000 with delay 60000 is not due by
        // time.
        return state == null || stamp < state.stamp || stamp - state.stamp >= delay ||
            allowRangeExtension && state.success && !state.covers(from, to)
    }

    suspend fun isDue(source: String, minutes: Int): Boolean =
        due(read(source), minutes, null, null, now())

    suspend fun run(
        source: String,
        minutes: Int,
        from: Long? = null,
        to: Long? = null,
        force: Boolean = false,
        allowRangeExtension: Boolean = true,
        action: suspend () -> Boolean,
    ): DavSyncResult {
        // Both bounds null, or both set with from < to: 5..10 passes, 10..10 fails.
        require((from == null) == (to == null) && (from == null || from < requireNotNull(to)))
        val sourceLock = lock.withLock { locks.getOrPut(source) { Mutex() } }
        // Read, check and writes share the source's mutex, so runs for one source cannot
        // interleave.
        return sourceLock.withLock {
            val previous = read(source)
            val stamp = now()
            if (!force && !due(previous, minutes, from, to, stamp, allowRangeExtension)) {
                // Not run; reports whether the stored success already covers the request.
                return DavSyncResult(false, previous?.covers(from, to) == true)
            }
            val attempt = State(stamp, from, to, false)
            // Stored before the action, so the new stamp is already persisted while it runs.
            preferences.saveUiValue(key(source), attempt.encode())
            try {
                val success = action()
                val stored = if (success) attempt.copy(success = true).encode()
                else previous?.encode().orEmpty()
                preferences.saveUiValue(key(source), stored)
                DavSyncResult(true, success)
            } catch (throwable: CancellationException) {
                // Restore the previous state even though the caller was cancelled.
                withContext(NonCancellable) {
                    preferences.saveUiValue(key(source), previous?.encode().orEmpty())
                }
                throw throwable
            }
        }
    }
}
