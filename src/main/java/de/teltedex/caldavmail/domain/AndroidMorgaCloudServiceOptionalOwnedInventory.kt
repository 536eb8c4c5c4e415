package de.teltedex.caldavmail.domain

/**
 * Nullable counterpart of ownedInventory; both read through this service's client.
 */
internal fun AndroidMorgaCloudService.optionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? =
    readOptionalOwnedInventory(client, session)
