/*
 * Writes a team calendar record and returns its new revision. When originals are enabled and the
 * writable shared feed has an original source, writeTeamOriginal handles the write. Otherwise the
 * event is encoded and sent directly, and a failed create may be confirmed by reading the feed
 * back.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal suspend fun MorgaCloudController.writeTeamCalendarEventOrConfirm(
    session: MorgaCloudSession,
    key: String,
    confirmCreateOnFailure: Boolean,
    revision: Long,
    event: CalendarEvent?,
    calendarId: String,
    recordId: String,
    occurrence: CalendarEvent?,
): Long {
    // Confirmation is allowed only for a create, meaning revision 0 with an event to write.
    require(!confirmCreateOnFailure || revision == 0L && event != null)
    if (getCalendarOriginalsEnabled()) {
        val sharedFeeds = readTeamCalendarFeeds(session, key, listOf(calendarId), emptyList())
        val shared = sharedFeeds.singleOrNull { it.id == calendarId && it.canWrite }
        if (shared?.originalSource != null) {
            return writeTeamOriginal(session, key, calendarId, recordId, revision, event,
                occurrence, confirmCreateOnFailure = confirmCreateOnFailure).revision
        }
    }
    require(occurrence == null) { "Einzelne Originalvorkommen benötigen den vollständigen Kalenderbestand." }
    val encoded = event?.let {
        require(it.canWriteTeamEvent())
        val files = TeamCalendarAttachmentSync(service, session, calendarId)
        encodeTeamCalendarEvent(calendarId, recordId, files.externalize(it, key))
    }
    val written = try {
        service.writeTeamCalendarEvent(
            session,
            key,
            calendarId,
            recordId,
            revision,
            encoded?.first,
            encoded?.second,
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown first so that the generic catch below never swallows it.
        throw cancelled
    } catch (failure: Exception) {
        if (!confirmCreateOnFailure) throw failure
        // The write may have reached the server; look for a matching stored record
        val confirmed = try {
            val records = readTeamCalendarFeeds(session, key, listOf(calendarId), listOf(calendarId))
                .singleOrNull { it.id == calendarId && it.canWrite }?.records.orEmpty()
            // A record counts as written only if it has this id, a positive revision and plaintext
            // equal to the encoded second part.
            records.singleOrNull {
                it.id == recordId && it.revision > 0L && it.plaintext == encoded?.second
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        }
        // Without a confirmed record, the original write failure is rethrown rather than the
        // read-back error.
        confirmed?.revision ?: throw failure
    }
    return written
}
