/*
 * Groups a binding, an operation, the calendar inventory taken before, and a list of calendar
 * changes; toString prints all four.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarDirectionBatch(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
) {
    override fun toString() = "DavDeviceCalendarDirectionBatch(binding=$binding, operation=$operation, before=$before, changes=$changes)"
}
