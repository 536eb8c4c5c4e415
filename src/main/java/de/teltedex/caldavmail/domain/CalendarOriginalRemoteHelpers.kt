/*
 * Wraps the blocking create, read, replace and delete calls that CalDavMailFileImporter makes on
 * an original calendar resource, plus an auto-scheduling probe, as suspend functions run on the IO
 * dispatcher. Each function captures its own coroutine context and hands the importer a callback
 * that calls ensureActive on it, so cancelling the caller raises CancellationException at the
 * importer's check points. Stored results become CalDavResource values, and importer exceptions
 * are mapped to domain errors. A changed import becomes CalendarMailImportChanged, a missing
 * resource on read becomes null, and a write that did not start becomes
 * DavDeviceCalendarPushRejected.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import de.teltedex.caldavmail.protocol.ConnectionSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
suspend fun replaceCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    expected: CalDavResource,
    replacement: String,
    context: String,
    participationReply: Boolean,
): CalDavResource = withContext(Dispatchers.IO) {
    // The writing functions throw IllegalArgumentException unless the collection is writable and
    // the provider allows writes; the read and probe functions skip this check.
    require(calendar.isWritable && calendar.providerAllowsWrite)
    // This context is read inside withContext, so its job is a child of the caller's job and sees
    // the caller's cancellation.
    val coroutine = currentCoroutineContext()
    try {
        val stored = CalDavMailFileImporter().replaceOriginalResource(
            settings,
            calendar.url,
            info(expected),
            replacement,
            context,
            { coroutine.ensureActive() },
            participationReply,
        )
        CalDavResource(stored.href(), stored.etag(), stored.data())
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

suspend fun calDavSupportsAutoScheduling(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): Boolean = withContext(Dispatchers.IO) {
    val coroutine = currentCoroutineContext()
    CalDavMailFileImporter().supportsAutoScheduling(settings, calendar.url) { coroutine.ensureActive() }
}

suspend fun deleteCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    expected: CalDavResource,
    context: String,
    beforeDelete: suspend () -> Unit,
) = withContext(Dispatchers.IO) {
    require(calendar.isWritable && calendar.providerAllowsWrite)
    val coroutine = currentCoroutineContext()
    try {
        CalDavMailFileImporter().deleteOriginalResource(
            settings,
            calendar.url,
            info(expected),
            context,
            { coroutine.ensureActive() },
            {
                // The importer's hook is a plain function, so runBlocking bridges to the suspend
                // beforeDelete; the checks before and after it throw CancellationException out of
                // the hook if the caller was cancelled while waiting or during the callback.
                runBlocking {
                    coroutine.ensureActive()
                    beforeDelete()
                    coroutine.ensureActive()
                }
            },
        )
    } catch (error: CalDavMailFileImporter.OriginalDeleteNotStartedException) {
        // A DavDeviceCalendarPushRejected carried as the cause is rethrown unchanged, while any
        // other cause, or none, becomes the generic sync_unavailable rejection.
        throw error.cause as? DavDeviceCalendarPushRejected
            ?: DavDeviceCalendarPushRejected("device.calendar.sync_unavailable")
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

suspend fun findCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: String,
    resource: String,
    context: String,
): CalDavResource? = withContext(Dispatchers.IO) {
    val coroutine = currentCoroutineContext()
    try {
        val stored = CalDavMailFileImporter().readOriginalResource(
            settings,
            calendar,
            resource,
            context,
            { coroutine.ensureActive() },
        )
        CalDavResource(stored.href(), stored.etag(), stored.data())
    } catch (_: CalDavMailFileImporter.OriginalResourceMissingException) {
        // Only a missing resource yields null; every other failure propagates to the caller.
        null
    }
}

suspend fun createCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    resource: String,
    proposal: String,
    context: String,
    beforeCreate: suspend () -> Unit,
): CalDavResource = withContext(Dispatchers.IO) {
    require(calendar.isWritable && calendar.providerAllowsWrite)
    val coroutine = currentCoroutineContext()
    try {
        val stored = CalDavMailFileImporter().createOriginalResource(
            settings,
            calendar.url,
            resource,
            proposal,
            context,
            { coroutine.ensureActive() },
        ) {
            // This is the same bridge as in the delete function: beforeCreate runs under
            // runBlocking between two cancellation checks.
            runBlocking {
                coroutine.ensureActive()
                beforeCreate()
                coroutine.ensureActive()
            }
        }
        CalDavResource(stored.href(), stored.etag(), stored.data())
    } catch (error: CalDavMailFileImporter.OriginalCreateNotStartedException) {
        throw error.cause as? DavDeviceCalendarPushRejected
            ?: DavDeviceCalendarPushRejected("device.calendar.sync_unavailable")
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

/**
 * Copies href, etag and iCalendar text, in that order, into the reader's info type that the
 * importer methods expect.
 */
private fun info(resource: CalDavResource) =
    CalDavEventReader.CalendarResourceInfo(resource.href, resource.etag, resource.icalendar)
