/*
 * Saves a vCard through the content resolver. SIM sources on API 31 or later only get a new SIM
 * record, so passing an existing contact throws. Every other case goes to writeRawDeviceCard,
 * including SIM sources on older APIs.
 */
package de.teltedex.caldavmail.domain

import android.os.Build

fun saveContactIo(
    source: DeviceContactSource,
    contact: DeviceAddressContact?,
    card: VCardDocument,
    before: VCardDocument?,
): Comparable<*> {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    return when {
        source.isSim && Build.VERSION.SDK_INT >= 31 -> {
            // SIM contacts are only ever inserted as new records here
            require(contact == null)
            insertSimContact(resolver, source, card)
        }
        else -> writeRawDeviceCard(resolver, contact, source, before, card)
    }
}
