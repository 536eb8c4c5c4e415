package de.teltedex.caldavmail.domain

suspend fun putTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, cipher: MorgaVaultCipher) {
    // Keyed by calendar id alone; the cipher is sent in protocol form.
    AndroidMorgaCloudService.client.putTeamCalendarAttachment(session.accessToken, calendarId, cipher.toProtocol())
}
