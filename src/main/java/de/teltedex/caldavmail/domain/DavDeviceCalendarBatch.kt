/*
 * Groups the inputs for one device operation: binding, projection, the before inventory, the
 * calendar changes and a string-to-string syncIds map.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarBatch(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val projection: DavDeviceCalendarProjection,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
    val syncIds: Map<String, String>,
)
