package de.teltedex.caldavmail.domain

/**
 * Non-null read of the session's owned inventory through this service's client.
 */
internal fun AndroidMorgaCloudService.ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
    readOwnedInventory(client, session)
