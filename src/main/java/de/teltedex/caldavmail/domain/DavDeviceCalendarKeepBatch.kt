/*
 * Groups a binding, a request, the prior inventory and its calendar changes into one value.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarKeepBatch(
    val binding: DavDeviceBinding,
    val request: DavDeviceCalendarKeptRequest,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
)
