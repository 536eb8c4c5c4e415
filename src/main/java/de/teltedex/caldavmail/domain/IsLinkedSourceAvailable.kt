/*
 * Reports whether the source's key is among the SIM sources read now, treating a SecurityException
 * as unavailable rather than failing.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidDeviceAddressBook.isLinkedSourceAvailableIo(source: DeviceContactSource): Boolean = withContext(Dispatchers.IO) {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    try {
        readSimSources(resolver).any { it.key == source.key }
    } catch (e: SecurityException) {
        false
    }
}
