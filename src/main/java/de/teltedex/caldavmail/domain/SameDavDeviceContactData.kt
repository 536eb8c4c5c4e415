/*
 * Wraps sameDavDeviceContactData as a predicate; the DAV record comes first, the device record
 * second.
 */
package de.teltedex.caldavmail.domain

object SameDavDeviceContactData : (CollectionRecord, CollectionRecord) -> Boolean {
    override fun invoke(
        dav: CollectionRecord,
        device: CollectionRecord,
    ): Boolean = sameDavDeviceContactData(dav, device)
}
