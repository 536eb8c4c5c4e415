/*
 * Adapts a CardDAV protocol client to the domain AddressBookGateway by running every client call
 * on an injected dispatcher and copying the client's results into domain types. Credentials and
 * the collection URL always come from the AddressBookSource. The write methods go through checked
 * variants. These run a caller hook first, stop if the coroutine is no longer active, and then
 * turn the client's failure types into domain exceptions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CardDavClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Both defaults can be replaced through the constructor: a fresh client, and Dispatchers.IO for
 * the blocking calls.
 */
class JvmAddressBookGateway(
    private val client: CardDavClient = CardDavClient(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AddressBookGateway {

    override suspend fun discover(source: AddressBookSource): List<CardDavBook> = withContext(dispatcher) {
        client.discover(source.url, source.username, source.password).map { book ->
            CardDavBook(book.url, book.name, book.writable, book.preferredVCardVersion, book.vCardVersions)
        }
    }

    override suspend fun read(source: AddressBookSource): List<CardDavContact> = withContext(dispatcher) {
        client.read(source.url, source.username, source.password).map { card ->
            CardDavContact(card.href, card.etag, card.vcard)
        }
    }

    override suspend fun readOriginal(source: AddressBookSource, href: String): CardDavContact = withContext(dispatcher) {
        client.get(source.url, href, source.username, source.password).let { card ->
            CardDavContact(card.href, card.etag, card.vcard)
        }
    }

    /**
     * The token is forwarded as given, including null. Only the cards are converted; removed
     * hrefs, the new token and the full flag pass through unchanged.
     */
    override suspend fun changes(source: AddressBookSource, token: String?): CardDavChanges = withContext(dispatcher) {
        client.changes(source.url, source.username, source.password, token).let { changes ->
            CardDavChanges(
                changes.cards.map { CardDavContact(it.href, it.etag, it.vcard) },
                changes.removed,
                changes.token,
                changes.full,
            )
        }
    }

    /**
     * An empty hook lets plain put share the dispatcher switch, cancellation check and error
     * mapping of putChecked.
     */
    override suspend fun put(source: AddressBookSource, href: String, etag: String?, vcard: String): CardDavContact = putChecked(source, href, etag, vcard) {}

    override suspend fun putChecked(source: AddressBookSource, href: String, etag: String?, vcard: String, beforeWrite: suspend () -> Unit): CardDavContact = withContext(dispatcher) {
        beforeWrite()
        // The hook runs before this check, so a cancellation during the hook throws here and no
        // request is sent.
        currentCoroutineContext().ensureActive()
        try {
            client.put(source.url, href, etag, vcard, source.username, source.password).let { card ->
                CardDavContact(card.href, card.etag, card.vcard)
            }
        } catch (error: CardDavClient.PreconditionFailed) {
            throw CardDavPreconditionFailed(error)
        } catch (error: CardDavClient.WriteReadBackMissing) {
            throw CardDavWriteReadBackMissing(error)
        }
    }

    override suspend fun delete(source: AddressBookSource, href: String, etag: String?): Unit = deleteChecked(source, href, etag) {}

    override suspend fun deleteChecked(source: AddressBookSource, href: String, etag: String?, beforeWrite: suspend () -> Unit): Unit = withContext(dispatcher) {
        beforeWrite()
        currentCoroutineContext().ensureActive()
        // Delete maps only the precondition failure and has no read-back case.
        try { client.delete(source.url, href, etag, source.username, source.password) } catch (error: CardDavClient.PreconditionFailed) {
            throw CardDavPreconditionFailed(error)
        }
    }
}
