package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.VCardDocument
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Reads back the original contact of every item that needs a write,
 * matched by vCard UID among the reported contacts.
 *
 * Concurrency-limited; a failed read, or no single UID match, yields a
 * null contact for that id.
 */
internal suspend fun CoroutineScope.flushObserved(
    prepared: ContactUpgradePlan,
    limiter: Semaphore,
    reported: List<CardDavContact>,
    gateway: AddressBookGateway,
    book: AddressBook,
): List<Pair<String, CardDavContact?>> = prepared.items
    .filter { it.needsWrite }
    .map { item ->
        async {
            val id = item.contact.id
            // The id is paired outside the permit, so each result keeps its id even when the read
            // fails.
            id to limiter.withPermit {
                try {
                    // singleOrNull also gives null when two reported cards share the UID, so
                    // duplicates are never read.
                    val meta = reported.singleOrNull {
                        VCardDocument(it.vcard).uid == item.contact.card.uid
                    } ?: return@withPermit null
                    gateway.readOriginal(book.source ?: return@withPermit null, meta.href)
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so that the catch-all below does not turn a
                    // cancelled scope into null results.
                    throw ce
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
    .awaitAll()
