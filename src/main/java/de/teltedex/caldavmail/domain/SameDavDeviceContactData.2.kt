package de.teltedex.caldavmail.domain

/**
 * Wraps sameDavDeviceContactData as a function value that callers can pass around.
 */
internal object SameDavDeviceContactData : (CollectionRecord, CollectionRecord) -> Boolean {
    override fun invoke(left: CollectionRecord, right: CollectionRecord): Boolean {
        return sameDavDeviceContactData(left, right)
    }
}
