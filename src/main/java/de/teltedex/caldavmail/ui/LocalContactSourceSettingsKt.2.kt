/*
 * Reassigning a device contact source runs in a fixed order: a staleness check against the
 * caller's snapshot, removal of an assignment held in another repository, creation of the new
 * link, a contacts import and a final origin sync.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.importContactSource

// Links a device contact source to an address book, replacing an earlier assignment when
// needed, and then imports its contacts.
internal suspend fun localContactSourceSettingsAddLink(
    cloud: MorgaCloudController,
    allBooks: List<BookSelection>,
    i18n: MorgaI18n,
    warning: MutableState<Boolean>,
    choice: ContactSourceChoice,
    target: BookSelection,
    provider: de.teltedex.caldavmail.domain.DeviceAddressBook,
    syncToRemote: Boolean = true,
    previous: SourceAssignment?,
) {
    val current = sourceAssignment(allBooks, choice)
    // The caller's previous assignment must still match the current state, or error throws
    // IllegalStateException before anything changes.
    if (current != previous) {
        error("contacts.migration_source_changed")
    }
    // Choosing the book already targeted is a no-op.
    if (previous?.target?.key == target.key) return
    val repository = target.repository
    // Only a link in the same repository is passed on as replaced; one elsewhere is unlinked
    // instead.
    val previousLink = previous?.let { assignment ->
        assignment.link.takeIf { assignment.target.repository === repository }
    }
    if (previous != null && previousLink == null) {
        unlink(cloud, previous)
    }
    // The book already had exactly one linked source before this one is added.
    val wasSingleSource = repository.configuredContactSourceLinks(target.book.id).size == 1
    val link = repository.createContactSourceLink(
        bookId = target.book.id,
        deviceKey = choice.deviceKey,
        sourceKey = choice.key,
        label = choice.source.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional = syncToRemote,
        replacing = previousLink,
    )
    // The count is taken before creation, so the flag rises when one source becomes two.
    if (wasSingleSource) warning.value = true
    importContactSource(
        device = provider,
        source = choice.source,
        repository = repository,
        link = link,
        isCurrentAccount = {
            repository.scope == "local" ||
                cloud.loadSavedSession()?.userId == repository.scope
        },
        synchronizeReservations = { if (target.book.synchronized) cloud.syncContactOriginsIfUnlocked(repository) },
    )
    // Synchronized books sync their origins once more after the import.
    if (target.book.synchronized) cloud.syncContactOriginsIfUnlocked(repository)
}
