/*
 * Writer contract: inspect may yield no inventory, while apply returns the inventory after the
 * batch.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarKeepWriter {
    suspend fun inspect(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest
    ): DavDeviceCalendarInventory?

    suspend fun apply(batch: DavDeviceCalendarKeepBatch): DavDeviceCalendarInventory
}
