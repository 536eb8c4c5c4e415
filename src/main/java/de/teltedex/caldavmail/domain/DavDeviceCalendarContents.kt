/*
 * Declares how a binding's calendar inventory is captured, fixed caps on inventory rows and
 * characters, and a wrapper for reading the inventory in a stable way.
 */
package de.teltedex.caldavmail.domain

/** Capture the calendar inventory of a binding. */
interface DavDeviceCalendarContents {
    suspend fun inventory(binding: DavDeviceBinding): DavDeviceCalendarInventory
}

const val DAV_CALENDAR_MAX_INVENTORY_ROWS = 100_000
const val DAV_CALENDAR_MAX_INVENTORY_CHARS = 32_000_000

/**
 * Delegates to readStableDavDeviceContents, passing the owner check, the capture, the inventory
 * revision accessor and the DavDeviceCalendarInventoryChanged constructor.
 */
suspend fun readStableDavDeviceCalendarInventory(
    checkOwner: suspend () -> Unit,
    capture: suspend () -> DavDeviceCalendarInventory,
): DavDeviceCalendarInventory = readStableDavDeviceContents(
    checkOwner,
    capture,
    DavDeviceCalendarInventory::revision,
    ::DavDeviceCalendarInventoryChanged,
)
