/*
 * Carries a binding plus kept, native and remote calendar inventories, and revalidate runs the
 * supplied suspending checkpoint again on demand.
 */
package de.teltedex.caldavmail.domain

class DavCalendarPresenceProposal(
        val binding: DavDeviceBinding,
        val snapshot: DavDeviceCalendarKeptSnapshot,
        val native: DavDeviceCalendarInventory,
        val remote: DavDeviceCalendarSourceInventory,
        private val checkpoint: suspend () -> Unit,
) {
    suspend fun revalidate() = checkpoint()
    override fun toString(): String = "DavCalendarPresenceProposal"
}
