package de.teltedex.caldavmail.domain

/** Writes calendar batches to a device calendar store. */
interface DavDeviceCalendarWriter {
    /** Applies one calendar batch and returns the written resource. */
    suspend fun apply(batch: DavDeviceCalendarBatch): DavDeviceCalendarWrittenResource

    /** Looks up the written resource for the given binding, operation and projection. */
    suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        projection: DavDeviceCalendarProjection,
    ): DavDeviceCalendarWrittenResource?
}
