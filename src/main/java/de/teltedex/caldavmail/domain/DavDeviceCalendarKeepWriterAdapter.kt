/*
 * Implements the writer over native transactions, checking every inventory against the keep
 * request and comparing each batch with a freshly prepared one before writing.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeepWriterAdapter(
    private val originals: CalendarOriginalDocuments,
    private val native: DavDeviceCalendarNativeTransactions
) : DavDeviceCalendarKeepWriter {

    /**
     * Yields null when the inspected inventory does not match what the request expects to observe.
     */
    override suspend fun inspect(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest
    ): DavDeviceCalendarInventory? =
        native.inspect(binding).takeIf { inspection ->
            observeDavDeviceCalendarKeep(binding, request, inspection)
        }

    override suspend fun apply(
        batch: DavDeviceCalendarKeepBatch
    ): DavDeviceCalendarInventory {
        val prepared = prepareDavDeviceCalendarKeepBatch(
            batch.binding, batch.request, batch.before, originals
        )
        // Throws unless the batch equals one rebuilt from its own binding, request and before
        // state; after writing, the check throws if the result fails the observation.
        require(batch == prepared)
        return native.apply(batch.binding, batch.before, batch.changes).also { inspection ->
            check(observeDavDeviceCalendarKeep(batch.binding, batch.request, inspection))
        }
    }
}
