/*
 * Runs the account check, then stores the sync interval in minutes for the selected book and
 * signals a vault sync; a failing check aborts before anything is stored.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.vaultSyncRequests

/** Prüft den Zugang und speichert das CardDAV-Abgleichsintervall. */
internal suspend fun updateCardDavInterval(
    selection: BookSelection,
    minutes: Int,
    cloud: MorgaCloudController,
    checkAccount: suspend (MorgaCloudController, BookSelection) -> Unit,
) {
    checkAccount(cloud, selection)
    selection.repository.updateCardDavInterval(selection.book, minutes)
    vaultSyncRequests.tryEmit(Unit)
}
