/*
 * Reads a binding's native calendar inventory and applies changes against an earlier inventory,
 * returning an inventory.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarNativeTransactions {
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceCalendarInventory

    suspend fun apply(
        binding: DavDeviceBinding,
        before: DavDeviceCalendarInventory,
        changes: List<DavCalendarChange>,
    ): DavDeviceCalendarInventory
}
