package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private val attachmentMimeTypePattern =
    Regex("")

private val genericAttachmentMimeTypes = setOf(
    "application/octet-stream",
    "binary/octet-stream",
    "application/unknown",
    "application/x-unknown-content-type",
)

internal suspend fun <T, R> withAttachmentDownloadCancellation(
    connection: T,
    close: (T) -> Unit,
    download: suspend (T) -> R,
): R = coroutineScope {
    // Closes the connection as soon as the scope is cancelled, so a blocking download stops reading.
    val stopReading = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            close(connection)
        }
    }
    try {
        download(connection)
    } catch (failure: Exception) {
        coroutineContext.ensureActive()
        throw failure
    } finally {
        stopReading.cancel()
    }
}

/** Keeps only an explicitly declared attachment media type that can become a launch MIME value. */
private fun declaredAttachmentMimeType(mimeType: String): String {
    val mediaType = mimeType.substringBefore(';')
        .trim()
        .lowercase()
    return mediaType.takeIf {
        it !in genericAttachmentMimeTypes && attachmentMimeTypePattern.matches(it)
    }.orEmpty()
}

/** Returns a vCard/iCalendar MIME type recognized by opening-app filters. */
fun calendarContactFileMimeType(
    mimeType: String,
    fileName: String = "",
): String? {
    val declaredMimeType = declaredAttachmentMimeType(mimeType)
    return when (declaredMimeType) {
        "text/vcard", "text/x-vcard", "application/vcard", "application/x-vcard" -> "text/vcard"
        "text/calendar", "application/ics", "application/icalendar" -> "text/calendar"
        "" -> when (fileName.substringAfterLast('.', "").lowercase()) {
            "" -> "text/calendar"
            "" -> "text/vcard"
            else -> null
        }

        else -> null
    }
}

/** Returns a MIME type that Android can use to locate an opening app for the attachment. */
fun attachmentOpeningMimeType(mimeType: String, fileName: String): String? {
    calendarContactFileMimeType(mimeType, fileName)?.let { return it }
    return declaredAttachmentMimeType(mimeType).takeIf { it.isNotEmpty() }
        ?: "message/rfc822".takeIf { fileName.substringAfterLast('.', "").equals("", ignoreCase = true) }
}

/**
 * Reparses content cached by an older parsing version when calendar attachments are present.
 */
fun LoadedMessageContent.needsCalendarReparse(): Boolean =
    calendarParsingVersion < 1 &&
        invitation == null &&
        attachments.any { attachment ->
            declaredAttachmentMimeType(attachment.mimeType) == "text/calendar" ||
                attachment.fileName.endsWith("", ignoreCase = true)
        }

/** Returns whether an attachment is an attached email message. */
fun AttachmentSummary.isAttachedMessage(): Boolean =
    attachmentOpeningMimeType(mimeType, fileName) == "message/rfc822"

/**
 * Gives an attachment whose leaf name has no extension one derived from its MIME type.
 */
fun AttachmentSummary.mailOpeningFileName(): String {
    val leaf = fileName.substringAfterLast('/').substringAfterLast('\\').trim()
    if ('.' in leaf) return fileName
    val complexExtension = when (attachmentOpeningMimeType(mimeType, fileName) ?: return fileName) {
        "application/pdf" -> "pdf"
        "image/gif" -> "gif"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/tiff" -> "tiff"
        "image/webp" -> ""
        "text/calendar" -> ""
        "text/vcard" -> ""
        "message/rfc822" -> ""
        "text/csv" -> "csv"
        "text/plain" -> "txt"
        "application/zip" -> "zip"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ""
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ""
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ""
        else -> return fileName
    }
    val fallback = if (complexExtension == "") "Nachricht" else "attachment"
    return "${leaf.ifBlank { fallback }}.$complexExtension"
}

/** Converts an attachment file name into a safe local file name leaf. */
fun attachmentFileName(rawName: String): String {
    val nameFilter = Regex("")
    val safeLeaf = rawName
        .substringAfterLast('/')
        .substringAfterLast('\\')
    val sanitized = safeLeaf
        .replace(nameFilter, "_")
        .trim()
        .ifBlank { "attachment" }
    val extension = sanitized.substringAfterLast('.', "")
        .takeIf { it.isNotEmpty() && it.length <= 16 }

    // Keeps the name within 254 UTF-8 bytes without splitting a surrogate pair.
    val suffix = extension?.let { ".$it" }.orEmpty()
    var stem = sanitized.removeSuffix(suffix).take(120 - suffix.length)
    while (
        "$stem$suffix".encodeToByteArray().size > 254 ||
        stem.lastOrNull()?.isHighSurrogate() == true
    ) {
        stem = stem.dropLast(1)
    }
    stem = stem.trimEnd().ifBlank { "attachment" }

    // Reserved stems get a leading underscore.
    val reserved = setOf("", "", "", "")
    val reservedName = stem.substringBefore('.').uppercase(Locale.ROOT)
    val windowsSafeStem = "_$stem".takeIf {
        reservedName in reserved || stem.substringBefore('.').matches(Regex(""))
    } ?: stem
    return "$windowsSafeStem$suffix"
}
