package de.teltedex.caldavmail.domain

suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) {
    // The cipher is sent in protocol form; nothing is returned.
    AndroidMorgaCloudService.client.putCalendarAttachment(session.accessToken, id, cipher.toProtocol())
}
