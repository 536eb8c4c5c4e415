/*
 * Reads one CalDAV resource through the blocking importer, using the account's protocol settings
 * and the calendar URL. It copies the returned href, etag and data into a domain CalDavResource.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readOriginalResource(
    account: AccountDraft,
    calendar: CalendarCollection,
    resourceUrl: String,
    interpretationTimeZone: String,
): CalDavResource {
    // This is captured here because the importer's callback is a plain lambda, not a suspend
    // function, so it cannot call currentCoroutineContext itself.
    val coroutineContext = currentCoroutineContext()
    // Cancellation check handed to the blocking importer.
    return CalDavMailFileImporter().readOriginalResource(
        account.toProtocolSettings(),
        calendar.url,
        resourceUrl,
        interpretationTimeZone,
    ) { coroutineContext.ensureActive() }.let { resource ->
        CalDavResource(
            resource.href(),
            resource.etag(),
            resource.data(),
        )
    }
}
