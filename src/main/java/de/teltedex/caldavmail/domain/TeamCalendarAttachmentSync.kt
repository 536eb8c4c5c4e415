/*
 * Moves an event's inline attachment data into encrypted team-calendar storage and restores it.
 * externalize derives a per-file key from the calendar, content and vault key, then computes an
 * id, encrypts, uploads and keeps only a reference. hydrate fetches by that id, decrypts with the
 * stored key and checks the content against the reference. Both share the service, session and
 * calendarId.
 */
package de.teltedex.caldavmail.domain

class TeamCalendarAttachmentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val calendarId: String
) {
    suspend fun externalize(event: CalendarEvent, vaultKey: String): CalendarEvent {
        validateTeamCalendarAttachments(event.attachments)
        val attachments = event.attachments.map { attachment ->
            if (attachment.teamFile != null) return@map attachment
            val plaintext = attachment.base64Data
            val fileKey = deriveTeamCalendarFileKey(calendarId, plaintext, vaultKey)
            val id = service.calendarAttachmentId("team:$calendarId", plaintext, fileKey)
            val reference = TeamCalendarFileReference(id, fileKey)
            require(reference.isValid())
            val encrypted = service.encryptVault(id, plaintext, fileKey)
            service.putTeamCalendarAttachment(session, calendarId, encrypted)
            val metadataOnly = attachment.copy(base64Data = "", teamFile = reference)
            // Reads the upload back through hydrate, so a mismatched store fails before the
            // reference replaces the data.
            require(hydrate(metadataOnly).base64Data == plaintext) {
                "Die gespeicherte Teamdatei stimmt nicht mit dem Original überein."
            }
            metadataOnly
        }
        // Occurrence overrides are events themselves and are externalized recursively with the
        // same vault key.
        return event.copy(
            attachments = attachments,
            teamOccurrenceOverrides = event.teamOccurrenceOverrides.map { externalize(it, vaultKey) }
        )
    }

    suspend fun hydrate(attachment: CalendarEventAttachment): CalendarEventAttachment {
        val reference = attachment.teamFile ?: return attachment
        validateTeamCalendarAttachments(listOf(attachment))
        val encrypted = requireNotNull(service.getTeamCalendarAttachment(session, calendarId, reference.id))
        require(encrypted.vaultId == reference.id)
        val opened = service.openVaultWithKey(
            MorgaRemoteVault(encrypted, 0L, "", emptyList()), reference.key
        )
        val plaintext = opened.plaintext
        validateCalendarAttachmentData(plaintext, attachment.size)
        // The id depends on plaintext and key, so altered or swapped content yields a different id
        // and is rejected.
        val id = service.calendarAttachmentId("team:$calendarId", plaintext, reference.key)
        require(id == reference.id) { "Dateiinhalt und Referenz stimmen nicht überein." }
        return attachment.copy(base64Data = plaintext, teamFile = null)
    }

    /**
     * Mirrors externalize: each attachment and each override event is restored.
     */
    suspend fun hydrate(event: CalendarEvent): CalendarEvent = event.copy(
        attachments = event.attachments.map { hydrate(it) },
        teamOccurrenceOverrides = event.teamOccurrenceOverrides.map { hydrate(it) }
    )
}
