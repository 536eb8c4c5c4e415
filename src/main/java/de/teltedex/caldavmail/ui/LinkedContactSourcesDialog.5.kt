/*
 * Passes the chosen book's repository and a device contact source to importContactSource, along
 * with callbacks for checking the account and syncing. It then turns the import's per-outcome
 * counts into one localized status message and syncs once more.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SourceContactImport
import de.teltedex.caldavmail.domain.importContactSource

// Imports one linked contact source, then reports the counts in the status text and runs the
// contact sync.
internal suspend fun runSourceImport(
    device: DeviceAddressBook?,
    target: BookSelection,
    i18n: MorgaI18n,
    cloud: MorgaCloudController,
    status: MutableState<String?>,
    link: ContactSourceLink,
    source: DeviceContactSource,
) {
    // A null device throws IllegalStateException here, before any import or status change.
    checkNotNull(device)
    // The account check compares the saved session's userId with the repository scope on each
    // call; with no saved session the left side is null.
    val counts = importContactSource(
        device = device,
        source = source,
        repository = target.repository,
        link = link,
        isCurrentAccount = { cloud.loadSavedSession()?.userId == target.repository.scope },
        synchronizeReservations = { sync(cloud, target, i18n) },
    )
    // Outcomes absent from the map show as 0: a map holding only IMPORTED=3 reports imported 3 and
    // the other seven as 0.
    status.value = i18n.text(
        "contacts.linked_source_result",
        mapOf(
            "imported" to (counts[SourceContactImport.IMPORTED] ?: 0),
            "matched" to (counts[SourceContactImport.MATCHED] ?: 0),
            "updated" to (counts[SourceContactImport.UPDATED] ?: 0),
            "conflicts" to (counts[SourceContactImport.CONFLICT] ?: 0),
            "exported" to (counts[SourceContactImport.EXPORTED] ?: 0),
            "created" to (counts[SourceContactImport.CREATED] ?: 0),
            "pending" to (counts[SourceContactImport.CREATION_UNCONFIRMED] ?: 0),
            "skipped" to (counts[SourceContactImport.SKIPPED] ?: 0),
        ),
    )
    // This sync always runs after the message is set; if it throws, the message stays shown.
    sync(cloud, target, i18n)
}
