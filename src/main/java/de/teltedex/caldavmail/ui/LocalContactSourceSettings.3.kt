/*
 * Looks up which address book a device contact source is linked to, synchronizes a book with the
 * cloud, and removes such a link. syncTarget first calls checkAccount, then requires a saved
 * session whose user matches the repository scope and an unlocked vault. unlink syncs synchronized
 * books both before and after removing the link, and fails with a message key if the removal or
 * its confirmation returns false.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.MorgaCloudController

// Finds the address book that the given device contact source is linked to, if any.
internal suspend fun sourceAssignment(
    allBooks: List<BookSelection>,
    choice: ContactSourceChoice,
): SourceAssignment? {
    // distinct() scans each repository once, even when several books share it.
    for (itRepository in allBooks.map { it.repository }.distinct()) {
        val deviceSources = itRepository.configuredContactSourceLinks().filter { it.deviceKey == choice.deviceKey }
        // No matching link in this repository, so move on to the next one.
        val configured = deviceSources.firstOrNull { it.sourceKey == choice.key } ?: continue
        // A link that points at a book which no longer exists throws instead of returning null.
        val configuredBook = itRepository.books().firstOrNull { it.id == configured.bookId }
            ?: throw ContactSourceUnavailable()
        return SourceAssignment(BookSelection(itRepository, configuredBook), configured)
    }
    return null
}

internal suspend fun syncTarget(cloud: MorgaCloudController, target: BookSelection) {
    checkAccount(cloud, target)
    val session = cloud.loadSavedSession()
    val loggedIn = session != null &&
        session.userId == target.repository.scope &&
        cloud.isVaultUnlocked(session)
    // check throws IllegalStateException carrying this message key.
    check(loggedIn) { "contacts.login_needed" }
    cloud.synchronizeAddressBooks(target.repository)
}

internal suspend fun unlink(cloud: MorgaCloudController, assignment: SourceAssignment) {
    checkAccount(cloud, assignment.target)
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    val book = assignment.target.repository
    val link = assignment.link
    check(book.removeContactSourceLink(link)) { "contacts.migration_source_changed" }
    // The second sync runs after the removal, before removal is confirmed.
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    check(book.contactSourceRemovalConfirmed(link)) { "contacts.migration_source_changed" }
}
