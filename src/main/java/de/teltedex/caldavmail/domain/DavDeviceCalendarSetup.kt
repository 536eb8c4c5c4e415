/*
 * Holds calendar setup options, validates them and encodes them as a versioned three-field string
 * that decode reads back. When the owner address is empty, the binding's native account name is
 * used instead. The token digests the encoded setup together with the access level, so changing
 * either one changes the token.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarSetup(
    val ownerAddress: String = "",
    val maxReminders: Int = 5,
) {
    fun validate() {
        require(ownerAddress == ownerAddress.trim() && ownerAddress.length <= 320)
        require(ownerAddress.isEmpty() || ownerAddress.contains('@') && ownerAddress.none { it <= ' ' || it in ",;<>\u007F" })
        require(maxReminders in 1..100)
    }

    fun encode(): String {
        validate()
        return CollectionFields.encode("dav-calendar-setup-v1", ownerAddress, maxReminders.toString())
    }

    fun owner(binding: DavDeviceBinding): String = ownerAddress.ifEmpty { binding.nativeAccountName }

    // Calendar access level: read-only (200) when only mirroring from DAV, owner (700) otherwise.
    fun access(binding: DavDeviceBinding): Int =
        if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) 200
        else 700

    fun token(binding: DavDeviceBinding): String = calendarOriginalDigest(
        CollectionFields.encode(encode(), access(binding).toString()).encodeToByteArray(),
    )

    companion object {
        fun decode(value: String): DavDeviceCalendarSetup {
            val fields = CollectionFields.decode(value)
            require(fields.size == 3 && fields[0] == "dav-calendar-setup-v1")
            // Re-encoding must give the same string, so forms such as "05" for reminders are
            // rejected.
            return DavDeviceCalendarSetup(fields[1], fields[2].toInt()).also { require(it.encode() == value) }
        }
    }
}
