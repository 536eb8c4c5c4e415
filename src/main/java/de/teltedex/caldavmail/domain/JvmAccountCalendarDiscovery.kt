/*
 * Runs CalDAV discovery for an account draft on the IO dispatcher and maps each found collection
 * to a domain CalendarCollection with the same URL, display name and writability, logging start,
 * count and success, or logging and rethrowing any failure.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JvmAccountCalendarDiscovery : AccountCalendarDiscovery {
    override suspend fun discover(account: AccountDraft): List<CalendarCollection> = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        val event = "calendar.discovery"
        val fields = ""
        diagnostics.info("$event.start", fields, extendedOnly = true)

        try {
            val result = CalDavCalendarDiscovery().discover(account.toProtocolSettings()).map { collection ->
                CalendarCollection(
                    url = collection.url,
                    displayName = collection.displayName,
                    isWritable = collection.isWritable,
                )
            }
            // Unlike the start and success entries, the count entry is logged without
            // extendedOnly.
            defaultDiagnosticService().info("calendar.discovery.complete", "count=${result.size}")
            diagnostics.info("$event.success", fields, extendedOnly = true)
            result
        } catch (error: Throwable) {
            // Any Throwable, cancellation included, is logged under the bare event name and
            // rethrown unchanged.
            diagnostics.error(event, error, fields)
            throw error
        }
    }
}
