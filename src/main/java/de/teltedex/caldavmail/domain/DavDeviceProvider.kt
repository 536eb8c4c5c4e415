package de.teltedex.caldavmail.domain

/** Provider account and optional calendar id of a device mirror container. */
data class DavDeviceProvider(
    val accountType: String,
    val accountName: String,
    val calendarId: Long? = null,
) {
    /**
     * Throws IllegalArgumentException: calendars need the calendar account type and an id above
     * zero, address books the contact account type and no id.
     */
    fun validate(kind: DavDeviceKind) {
        require(accountName.isNotBlank())
        when (kind) {
            DavDeviceKind.CALENDAR -> require(
                accountType == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE && calendarId != null && calendarId > 0
            )
            DavDeviceKind.ADDRESS_BOOK -> require(accountType == DAV_DEVICE_CONTACT_ACCOUNT_TYPE && calendarId == null)
        }
    }

    /** Encodes account type, account name and calendar id as collection fields. */
    fun encode(): String = CollectionFields.encode(accountType, accountName, calendarId?.toString().orEmpty())

    companion object {
        fun decode(raw: String): DavDeviceProvider {
            val f = CollectionFields.decode(raw)
            // Anything other than exactly three fields throws IllegalArgumentException.
            require(f.size == 3)
            // An empty third field means no calendar id, which matches how encode writes null;
            // non-numeric text throws NumberFormatException.
            return DavDeviceProvider(f[0], f[1], f[2].takeIf(String::isNotEmpty)?.toLong())
        }
    }
}
