/*
 * Writes and inspects device-calendar changes for DAV operations on the IO dispatcher. Both entry
 * points first check their inputs against freshly recomputed values. apply then runs the native
 * transaction and confirms it by observation, while inspect only reads the native inventory.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AndroidDavDeviceCalendarWriter : DavDeviceCalendarWriter {
    /**
     * The getter calls the factory on every access instead of caching an instance.
     */
    private val native: DavDeviceCalendarNativeTransactions
        get() = defaultDavDeviceCalendarNativeTransactions()

    private fun originals(): CalendarOriginalDocuments =
        CalendarOriginalDocuments(platformSecureTextStorage())

    override suspend fun apply(
        batch: DavDeviceCalendarBatch,
    ): DavDeviceCalendarWrittenResource = withContext(Dispatchers.IO) {
        // Rejects a batch that differs from one rebuilt from its own binding, operation,
        // projection and before state.
        require(
            batch == prepareDavDeviceCalendarBatch(
                batch.binding,
                batch.operation,
                batch.projection,
                batch.before,
            ),
        )
        // The projection must equal one reloaded from the stored originals.
        require(
            batch.projection ==
                loadDavDeviceCalendarWriteProjection(batch.operation, originals()),
        )
        val after = native.apply(
            batch.binding,
            batch.before,
            batch.changes,
        )
        // A null observation throws IllegalStateException, but only after the native changes were
        // applied.
        observeDavDeviceCalendarWrite(
            batch.binding,
            batch.operation,
            batch.projection,
            after,
        ) ?: error(
            "Das Ergebnis der Kalenderübernahme kann nicht vollständig bestätigt werden.",
        )
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        projection: DavDeviceCalendarProjection,
    ): DavDeviceCalendarWrittenResource? = withContext(Dispatchers.IO) {
        validateDavCalendarWriteIdentity(
            binding,
            operation,
            projection,
        )
        require(
            projection ==
                loadDavDeviceCalendarWriteProjection(operation, originals()),
        )
        // Read-only, and a null observation is returned to the caller.
        val inventory = native.inspect(binding)
        observeDavDeviceCalendarWrite(
            binding,
            operation,
            projection,
            inventory,
        )
    }
}
