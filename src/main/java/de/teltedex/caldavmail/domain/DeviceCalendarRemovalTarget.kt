/*
 * Holds a device calendar chosen for removal with a copy of its provider row, and validate checks
 * that the URL, account and snapshot all describe the same calendar.
 */
package de.teltedex.caldavmail.domain

class DeviceCalendarRemovalTarget internal constructor(
    val calendar: CalendarCollection,
    val accountName: String,
    val accountType: String,
    snapshot: Map<String, String?>
) {
    /**
     * Copied so later changes to the caller's map cannot alter what validate compares.
     */
    internal val snapshot = snapshot.toMap()

    val managedByAccount: Boolean
        get() = accountType != "LOCAL"

    internal fun validate() {
        val address = requireNotNull(deviceCalendarAddress(calendar.url))
        require(
            !isMorgaDavCalendarType(accountType) &&
                calendar.sourceType == accountType
        )
        // The snapshot must carry the calendar id parsed from the URL and the same account, and a
        // missing account_name counts as an empty string.
        require(
            snapshot["_id"] == address.calendarId.toString() &&
                snapshot["account_type"] == accountType &&
                snapshot["account_name"].orEmpty() == accountName
        )
    }
}
