/*
 * Adapts the default contact contents into a suspend function that loads a binding's contact
 * inventory.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceContactInventoryLoader : suspend (DavDeviceBinding) -> DavDeviceContactInventory {
    override suspend fun invoke(binding: DavDeviceBinding): DavDeviceContactInventory =
        defaultDavDeviceContactContents().inventory(binding)
}
