/*
 * Holds a source's resources with their generation and revision, and revalidate runs the supplied
 * checkCurrent callback.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarSourceInventory(
    val source: DavDeviceSource,
    val generation: Long,
    val resources: List<CalDavResource>,
    val revision: String,
    private val checkCurrent: suspend () -> Unit,
) {
    suspend fun revalidate() = checkCurrent()
}
