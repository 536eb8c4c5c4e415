/*
 * Returns readOptionalOwnedInventory for the session unchanged, so a null result reaches the
 * caller as is.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal fun MorgaCloudClient.optionalOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory? =
    readOptionalOwnedInventory(session)
