package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import java.util.concurrent.CancellationException

// Loads the contact source links configured for the selected address book, records the
// links that duplicate another contact source as blocked, and collects the CardDAV
// origins that the dialog can choose from. Failures are appended to the error text.
internal suspend fun readLinks(
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    error: MutableState<String?>,
    i18n: MorgaI18n,
) {
    try {
        links.value = target.repository.configuredContactSourceLinks(target.book.id)
        // Keyed by link id, holding the duplicate reason.
        blockedLinks.value = (
            links.value.mapNotNull { link ->
                target.repository.duplicateContactSource(link)?.let { reason -> link.id to reason }
            }.toMap()
        )
        val localSources = defaultAddressBookRepository().books().mapNotNull { book ->
            book.source?.let { source ->
                ContactCardDavOrigin(cardDavCollectionIdentity(source.url), book.name)
            }
        }
        // Direct origins come first, so when a local book shares a collection identity with one,
        // the direct origin is kept.
        cardDavChoices.value = (
            (target.repository.directCardDavOrigins() + localSources)
                .distinctBy { origin -> origin.collection }
        )
    } catch (failure: CancellationException) {
        // Cancellation is rethrown before the generic catch so a cancelled load stops the
        // coroutine instead of being shown as an error.
        throw failure
    } catch (failure: Exception) {
        // Each failure adds a new line to any earlier error; a null earlier value is dropped.
        error.value = listOfNotNull(error.value, message(i18n, failure)).joinToString("\n")
    }
}
