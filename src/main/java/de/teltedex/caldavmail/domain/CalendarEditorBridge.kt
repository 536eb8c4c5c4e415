/*
 * Shared mutable slots through which the calendar editor and Activity result callbacks hand over
 * pending requests and their results.
 */
package de.teltedex.caldavmail.domain

import android.app.Activity

import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableDeferred

/** Hält den Zustand zwischen Kalendereditor und den Activity-Rückrufen. */
internal object CalendarEditorBridge {
    var activity: WeakReference<Activity> = WeakReference(null)
    var contactPermission: CompletableDeferred<Boolean>? = null
    var attachment: CompletableDeferred<CalendarEventAttachment?>? = null
    /**
     * Byte limit for picked attachments; the picker raises values below 1 to 1.
     */
    var attachmentLimit = 0
}
