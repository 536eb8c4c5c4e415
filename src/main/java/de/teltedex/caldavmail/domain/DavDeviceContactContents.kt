/*
 * Declares the source that supplies a binding's contact inventory.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceContactContents {
    suspend fun inventory(binding: DavDeviceBinding): DavDeviceContactInventory
}
