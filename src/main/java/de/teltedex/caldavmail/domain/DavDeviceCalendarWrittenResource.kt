/*
 * Pairs a resource id with its row mappings and the inventory they came from.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarWrittenResource(
    val resourceId: String,
    val mappings: List<DavDeviceMapping>,
    val inventory: DavDeviceCalendarInventory
)
