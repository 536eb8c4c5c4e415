package de.teltedex.caldavmail.domain

/**
 * The repository's books that sync with a CardDAV server, as vault accounts: a phone contact
 * source that mirrors one of them is offered to be hidden in its favour.
 */
internal suspend fun AddressBookRepository.vaultCardDavAccounts(): List<VaultCardDavAccount> =
    books().mapNotNull { book -> book.source?.let { VaultCardDavAccount(book.id, book.name, it) } }
