/*
 * Reads the raw device card behind a contact through the application's content resolver.
 */
package de.teltedex.caldavmail.domain

internal fun linkedCardIo(contact: DeviceAddressContact): VCardDocument {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    return readTransferredRawDeviceCard(resolver, contact)
}
