package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord

/**
 * Reads the contacts workspace again from the stores it already knows, without asking the cloud
 * session, the preferences or any server: [local] and the account's [userRepository] as the last
 * full reload (reloadAddressBookWorkspace) left it. The book shown stays the selected one while it
 * exists, else the one [fallback] picks (the first; the full reload's viewed or preferred one);
 * a sync started right after (reloadAndSynchronize) then works on lists that are filled already.
 * [hasSubscription] comes from the account's plan; the books themselves decide what is writable.
 */
internal suspend fun reloadCached(
    local: AddressBookRepository,
    selected: MutableState<BookSelection?>,
    userRepository: MutableState<AddressBookRepository?>,
    @Suppress("UNUSED_PARAMETER") hasSubscription: Boolean,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    books: MutableState<List<BookSelection>>,
    conflicts: MutableState<List<CollectionRecord>>,
    fallback: (List<BookSelection>) -> BookSelection? = { it.firstOrNull() },
) {
    val repositories = listOfNotNull(local, userRepository.value)
    books.value = repositories.flatMap { repository -> repository.books().map { BookSelection(repository, it) } }
    conflicts.value = repositories.flatMap { repository ->
        repository.store.snapshot().records.filter { it.type == "contact.card" && it.conflict != null && !it.deleted }
    }
    val shown = books.value.firstOrNull { it.key == selected.value?.key } ?: fallback(books.value)
    if (shown != null) {
        selectBook(selected, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, shown)
    } else {
        selected.value = null
        contacts.value = emptyList()
        detail.value = null
    }
}
