/*
 * Returns readOwnedInventory for the session, with no handling added around the call.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal fun MorgaCloudClient.ownedInventory(session: MorgaCloudSession): MorgaOwnedInventory =
    readOwnedInventory(session)
