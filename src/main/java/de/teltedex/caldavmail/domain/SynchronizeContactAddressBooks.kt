package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException

/**
 * Brings every CardDAV address book up to date with its server; the background calendar sync and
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
    failure?.let { throw it }
}
