/*
 * Connects the calendar editor to an Android Activity through CalendarEditorBridge, which keeps
 * the Activity only as a weak reference. The contact permission request parks a
 * CompletableDeferred in the bridge, and completeCalendarEditorPermissionRequest later resolves
 * it. completeCalendarAttachmentPicker resolves a waiting attachment deferred in the same way. On
 * that path it reads the picked content URI under the bridge's byte limit and hands back the bytes
 * Base64 encoded.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableDeferred

private const val CONTACT_PERMISSION_REQUEST = 4104
/**
 * Request code passed to requestPermissions for the contact read and write prompt.
 */
private const val CONTACT_WRITE_PERMISSION_REQUEST = 4106
private const val ATTACHMENT_PICK_REQUEST = 4105

/** Speichert die Activity ausschließlich als WeakReference. */
fun initializeCalendarEditorPlatform(activity: Activity) {
    CalendarEditorBridge.activity = WeakReference(activity)
}

/** Übergibt das Ergebnis an den offenen Kalendereditor, ohne Activities zu halten. */
fun completeCalendarEditorPermissionRequest(granted: Boolean) {
    // Completes whatever contact request is pending, without checking the request code, then
    // clears the slot so a repeated callback does nothing.
    CalendarEditorBridge.contactPermission?.complete(granted)
    CalendarEditorBridge.contactPermission = null
}

internal suspend fun requestAndroidContactWritePermission(): Boolean {
    // Without a live Activity no prompt can be shown, so the answer is false.
    val activity = CalendarEditorBridge.activity.get() ?: return false
    val missing = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        .filterNot { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    // If both permissions are already granted, no prompt is shown.
    if (missing.isEmpty()) return true
    val request = CompletableDeferred<Boolean>()
    // An older pending request is cancelled first, so its awaiting caller gets a cancellation
    // instead of waiting forever.
    CalendarEditorBridge.contactPermission?.cancel()
    CalendarEditorBridge.contactPermission = request
    ActivityCompat.requestPermissions(
        activity, missing.toTypedArray(), CONTACT_WRITE_PERMISSION_REQUEST
    )
    // Suspends until completeCalendarEditorPermissionRequest completes this deferred or a later
    // request cancels it.
    return request.await()
}

/** Liest den gewählten Anhang mit Größenbegrenzung ein und übergibt ihn an den wartenden Editor. */
fun completeCalendarAttachmentPicker(resultCode: Int, data: Intent?) {
    val request = CalendarEditorBridge.attachment ?: return
    // The slot is cleared before any work, so a second callback finds null and returns early.
    CalendarEditorBridge.attachment = null
    val activity = CalendarEditorBridge.activity.get()
    // A URI is used only when the result code is RESULT_OK; a cancelled pick completes with null.
    val uri = data?.takeIf { resultCode == Activity.RESULT_OK }?.data
    if (activity == null || uri == null) {
        request.complete(null)
        return
    }
    runCatching {
        val resolver = activity.contentResolver
        var name = "Anhang"
        var declaredSize = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A null or blank display name keeps the default "Anhang".
                    name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: name
                    // A null SIZE column leaves -1, meaning unknown; then only the running byte
                    // count below enforces the limit.
                    declaredSize = if (cursor.isNull(1)) {
                        -1L
                    } else {
                        cursor.getLong(1)
                    }
                }
            }
        // Coercing to at least 1 means a limit of 0 still rejects any attachment larger than one
        // byte.
        val limit = CalendarEditorBridge.attachmentLimit.coerceAtLeast(1)
        if (declaredSize >= 0 && declaredSize > limit) {
            throw IllegalArgumentException(
                "Der Anhang ist größer als ${limit / 1024 / 1024} MB."
            )
        }
        val stream = resolver.openInputStream(uri)
            ?: error("Der Anhang konnte nicht gelesen werden.")
        val bytes = stream.use { input ->
            val buffer = ByteArrayOutputStream()
            // Reads in 16 KiB chunks. For example, with a 10 MiB limit (10485760 bytes), a
            // 10485761-byte stream throws on the chunk that crosses the limit.
            val chunk = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                total += read
                // The check runs before the write, so the buffer never holds more than limit bytes
                // even when the declared size was missing or wrong.
                if (total > limit) {
                    throw IllegalArgumentException(
                        "Der Anhang ist größer als ${limit / 1024 / 1024} MB."
                    )
                }
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
        // Any failure in this block, including the size exceptions, reaches the waiting editor
        // through completeExceptionally rather than escaping the callback.
        CalendarEventAttachment(
            fileName = name,
            mimeType = resolver.getType(uri).takeUnless { it.isNullOrBlank() }
                ?: "application/octet-stream",
            size = bytes.size,
            base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        )
    }.onSuccess(request::complete).onFailure(request::completeExceptionally)
}

/**
 * Returns the Android contact gateway object for shared code.
 */
internal fun platformContactSuggestionGateway(): ContactSuggestionGateway =
    AndroidContactSuggestionGateway

/**
 * Returns the Android attachment picker object for shared code.
 */
internal fun defaultCalendarAttachmentPicker(): CalendarAttachmentPicker =
    AndroidCalendarAttachmentPicker
