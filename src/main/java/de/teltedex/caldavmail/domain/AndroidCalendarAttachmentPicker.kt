/*
 * Opens the system document picker for a calendar attachment, then suspends until the deferred
 * stored in CalendarEditorBridge, along with the byte limit, is completed elsewhere.
 */
package de.teltedex.caldavmail.domain

import android.content.Intent

import kotlinx.coroutines.CompletableDeferred

internal object AndroidCalendarAttachmentPicker : CalendarAttachmentPicker {
    override suspend fun pick(maxBytes: Int, mimeTypes: List<String>): CalendarEventAttachment? {
        // With no presenting activity nothing can launch, so it returns null at once.
        val presentingActivity = CalendarEditorBridge.activity.get() ?: return null
        val result = CompletableDeferred<CalendarEventAttachment?>()
        // Cancels any earlier pending pick so that only the newest request is awaited.
        CalendarEditorBridge.attachment?.cancel()
        CalendarEditorBridge.attachment = result
        CalendarEditorBridge.attachmentLimit = maxBytes
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            if (mimeTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
        }
        presentingActivity.startActivityForResult(intent, 4105)
        return result.await()
    }
}
