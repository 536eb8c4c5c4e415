/*
 * Runs the checks for a mail account at the same time and combines them into one result. IMAP and
 * SMTP are tested with the calendar fields blanked. Calendar and address-book discovery run
 * alongside them and turn into null on any error. Cancellation is always rethrown.
 * withVerifiedMailServices then merges any calendar account it found into the draft.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal fun discoveredService(available: Boolean): ConnectionCheckState = ConnectionCheckState(
    success = available,
    detail = if (available) "account.service_available" else "account.service_not_available",
)

internal suspend fun testMailAccountConnections(
    account: AccountDraft,
    tester: AccountConnectionTester,
    calendars: AccountCalendarDiscovery,
    lookupCalendar: suspend (String) -> String? = ::lookupCalendarEndpoint,
    addressBook: suspend (AccountDraft) -> Pair<String, AddressBookSource>? = { discoverMailAccountAddressBook(it) },
): MailAccountConnectionResult = coroutineScope {
    // All four async blocks start together inside coroutineScope, so the result is built only
    // after every one of them finishes.
    val imap = async { checkMailConnection(tester, account, MailConnectionProtocol.IMAP) }
    val smtp = async { checkMailConnection(tester, account, MailConnectionProtocol.SMTP) }
    val calendar = async {
        try {
            // If calendar discovery takes longer than 8 seconds, it yields null instead of failing
            // the other checks.
            withTimeoutOrNull(8_000) {
                if (!account.canReuseMailPasswordForDav()) return@withTimeoutOrNull null
                val domain = accountEmailDomain(account.emailAddress) ?: return@withTimeoutOrNull null
                val endpoint = account.calDavEndpointForAutoAssignment(lookupCalendar(domain))
                    ?: return@withTimeoutOrNull null
                if (!account.trustsDiscoveredDavEndpoint(endpoint)) return@withTimeoutOrNull null
                val candidate = account.copy(
                    calendarUrl = endpoint,
                    calendarUsername = account.emailAddress.trim(),
                    calendarPassword = account.password,
                )
                // Each discovered collection must pass the same endpoint trust test, and
                // collections that fail are dropped. If none are left, no calendar account is
                // offered.
                val discovered = calendars.discover(candidate)
                    .filter { account.trustsDiscoveredDavEndpoint(it.url) }
                if (discovered.isEmpty()) null else candidate.copy(calendarCollections = discovered)
            }
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so cancellation stays visible to the scope.
            throw error
        } catch (error: Exception) {
            null
        }
    }
    val contacts = async {
        try {
            addressBook(account)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }
    MailAccountConnectionResult(
        imap = imap.await(),
        smtp = smtp.await(),
        calendarAccount = calendar.await(),
        addressBook = contacts.await(),
    )
}

private suspend fun checkMailConnection(
    tester: AccountConnectionTester,
    account: AccountDraft,
    protocol: MailConnectionProtocol,
): ConnectionCheckState = try {
    // The mail test runs on a copy that has no CalDAV URL or credentials.
    tester.testMail(
        account.copy(calendarUrl = "", calendarUsername = "", calendarPassword = ""),
        protocol,
    )
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // The failure keeps the exception message, or an empty detail if the message is null.
    ConnectionCheckState(success = false, detail = error.message.orEmpty())
}

internal fun AccountDraft.withVerifiedMailServices(result: MailAccountConnectionResult): AccountDraft {
    val linked = result.calendarAccount
        ?.let { withCalDavConnectionOf(it).copy(mailServicesCheckedOnSave = true) }
        ?: this
    // Both branches end up marked as checked, including when no calendar was found.
    return linked.copy(mailServicesCheckedOnSave = true, checkedAddressBookOnSave = result.addressBook)
}
