/*
 * Abstracts the native contact store: inspect snapshots a binding's inventory, apply performs a
 * write with a beforeApply hook and returns the new inventory.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceContactNativeWriter {
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceContactInventory
    suspend fun apply(
        request: DavDeviceContactNativeWrite,
        beforeApply: suspend () -> Unit,
    ): DavDeviceContactInventory
}
