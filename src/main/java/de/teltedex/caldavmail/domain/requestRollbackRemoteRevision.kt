/*
 * Rechecks a calendar identity and then its source inventory, returning nothing.
 */
package de.teltedex.caldavmail.domain

internal suspend fun requestRollbackRemoteRevision(
    identity: DavDeviceCalendarIdentity,
    inventory: DavDeviceCalendarSourceInventory,
) {
    identity.revalidate()
    inventory.revalidate()
}
