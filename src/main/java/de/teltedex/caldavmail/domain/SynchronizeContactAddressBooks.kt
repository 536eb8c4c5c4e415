package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException

/**
 * Brings every CardDAV address book up to date with its server, then the signed-in account's cloud
 * books and their cards, as the contacts workspace's sync does (with the "abo" plan, while the
 * vault is unlocked), so a second device has them after sign-in; the background calendar sync and
 * the collection sync run it on their own cadence, so [force] asks for no more than they already
 * decided (each call reads every book's changes). A book that cannot be read does not keep the
 * others from their turn; its failure is thrown afterwards, so the caller asks for a retry.
 */
suspend fun synchronizeContactAddressBooks(force: Boolean = false) {
    val repository = defaultAddressBookRepository()
    var failure: Exception? = null
    repository.books().filter { it.source != null }.forEach { book ->
        try {
            repository.refresh(book)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure = failure ?: error
        }
    }
    try {
        val cloud = defaultMorgaCloudController()
        cloud.loadSavedSession()?.takeIf { it.accountPlan == "abo" && cloud.isVaultUnlocked(it) }?.let { session ->
            cloud.synchronizeAddressBooks(defaultAddressBookRepository(session.userId), repository)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failure = failure ?: error
    }
    failure?.let { throw it }
}
