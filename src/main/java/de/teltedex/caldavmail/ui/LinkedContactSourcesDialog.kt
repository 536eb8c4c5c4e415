/*
 * Both sync helpers first read the saved session and quietly do nothing without one; syncing
 * happens only while the vault is unlocked. Errors are matched by type first, then by message key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.deviceContactBookFailureKeys

// Helpers that map contact-sync failures to user-facing messages and that look up
// the address book repository for a linked contact source, syncing it when the vault is unlocked.
suspend fun MorgaCloudController.contactOriginsRepository(): AddressBookRepository? {
    val session = loadSavedSession() ?: return null
    // The repository is scoped to the session's user ID and is returned whether or not the sync
    // below ran.
    return defaultAddressBookRepository(session.userId).also { repository ->
        if (isVaultUnlocked(session)) {
            synchronizeAddressBooks(repository, defaultAddressBookRepository())
        }
    }
}

suspend fun MorgaCloudController.syncContactOriginsIfUnlocked(repository: AddressBookRepository) {
    val session = loadSavedSession() ?: return
    // Skips repositories scoped to a different user than the saved session, so one user's books
    // are never synced under another's session.
    if (session.userId != repository.scope || !isVaultUnlocked(session)) {
        return
    }
    synchronizeAddressBooks(repository)
}

fun contactSyncError(failure: Exception, i18n: MorgaI18n): String = when {
    failure is DuplicateContactSync -> i18n.text(
        "contacts.carddav_origin_duplicate",
        mapOf("book" to failure.existingBook)
    )
    failure is ContactSourceUnavailable -> i18n.text("contacts.linked_source_unavailable")
    // The exception message itself serves as the translation key, so only messages in these known
    // key sets are passed to i18n.
    failure.message in deviceContactBookFailureKeys ||
            failure.message in setOf("contacts.device_label_ambiguous", "contacts.device_bridge_pending") ->
        i18n.text(
            requireNotNull(failure.message)
        )
    else -> failure.safeUiError()
}
