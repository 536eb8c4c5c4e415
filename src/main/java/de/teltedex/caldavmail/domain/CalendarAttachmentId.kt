/*
 * Computes a calendar attachment blob id from the user id, base64 content and vault key, running
 * the work on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.calendarAttachmentId(userId: String, base64: String, vaultKey: String): String =
    withContext(Dispatchers.IO) {
        CalendarAttachmentSupport.blobId(userId, base64, vaultKey)
    }
