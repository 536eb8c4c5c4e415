/*
 * Captures a move snapshot of a raw device contact through the content resolver; the result may be
 * null.
 */
package de.teltedex.caldavmail.domain

internal fun prepareContactMoveIo(
    contact: DeviceAddressContact
): DeviceContactMoveSnapshot? {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    return prepareRawDeviceContactMove(resolver, contact)
}
