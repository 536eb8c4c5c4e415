package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.repositoryContactBookKey

/**
 * A book together with the repository that holds it: books of the local scope and of a cloud
 * account may share an id, so every contacts screen selects the pair. [key] is the preference
 * form of the pair (the one the preferred-book setting stores), so it tells them apart.
 */
data class BookSelection(
    val repository: AddressBookRepository,
    val book: AddressBook,
) {
    val key: String get() = repositoryContactBookKey(repository.scope, book.id)
}
