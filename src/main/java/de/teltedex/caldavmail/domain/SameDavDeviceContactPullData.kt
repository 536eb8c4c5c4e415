/*
 * Wraps sameDavDeviceContactPullData as a function value: DAV record first, device record second.
 */
package de.teltedex.caldavmail.domain

object SameDavDeviceContactPullData : (CollectionRecord, CollectionRecord) -> Boolean {
    override fun invoke(
        dav: CollectionRecord,
        device: CollectionRecord,
    ): Boolean = sameDavDeviceContactPullData(dav, device)
}
