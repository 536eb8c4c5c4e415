/*
 * Finds a CardDAV address book for a mail account by reusing the account's mail login and
 * password. An eligibility check runs first. The endpoint is then looked up for the email domain,
 * with a fixed fallback URL for one mail server. Books are fetched through the gateway, filtered
 * by endpoint trust, and one is picked, all within an 8-second limit.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reuse needs a non-blank password and non-OAuth2 authentication. It is also refused for a fixed
 * set of email domains and two IMAP hosts, compared ignoring case.
 */
fun AccountDraft.canReuseMailPasswordForDav(): Boolean = password.isNotBlank() &&
    authentication != AccountAuthentication.OAUTH2 &&
    accountEmailDomain(emailAddress) !in gmxDavDomains &&
    !imapHost.equals("imap.gmx.net", true) &&
    !imapHost.equals("imap.gmx.com", true)

suspend fun discoverMailAccountAddressBook(
    account: AccountDraft,
    lookup: suspend (String) -> String? = ::lookupAddressBookEndpoint,
    gateway: suspend (AddressBookSource) -> List<CardDavBook> = { source -> defaultAddressBookGateway().discover(source) },
): Pair<String, AddressBookSource>? {
    if (!account.canReuseMailPasswordForDav()) return null
    val emailDomain = accountEmailDomain(account.emailAddress) ?: return null
    return try {
        // A timeout returns null rather than throwing, so a slow server reads as "no address book
        // found".
        withTimeoutOrNull(8_000) {
            val discoveredUrl = lookup(emailDomain)
                ?: DavService.ADDRESS_BOOK.stratoUrl.takeIf {
                    account.usesStratoMailServer()
                }
                ?: return@withTimeoutOrNull null
            if (!account.trustsDiscoveredDavEndpoint(discoveredUrl)) return@withTimeoutOrNull null
            val login = account.emailAddress.trim()
            val discoverySource = AddressBookSource(
                url = discoveredUrl,
                username = login,
                password = account.password,
            )
            // Books whose own URL fails the trust check are dropped before one is chosen.
            val books = gateway(discoverySource)
                .filter { book -> account.trustsDiscoveredDavEndpoint(book.url) }
            // Prefer a writable address book, otherwise fall back to the first one found.
            val selectedBook = books.firstOrNull { it.writable } ?: books.firstOrNull()
                ?: return@withTimeoutOrNull null
            // A blank book name falls back to the trimmed email login.
            selectedBook.name.ifBlank { login } to AddressBookSource(
                url = selectedBook.url,
                username = login,
                password = account.password,
                writable = selectedBook.writable,
                preferredVCardVersion = selectedBook.preferredVCardVersion,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; any other failure becomes null.
        throw error
    } catch (_: Exception) {
        null
    }
}
