package de.teltedex.caldavmail.ui

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat
import kotlinx.coroutines.Dispatchers
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.withContext

/**
 * The file of one queued exchange intent (see androidExternalExchangeIntents), or null when the
 * intent names no readable calendar or vCard file. The type comes from the declared MIME type, or
 * from the file name when the sender declared none.
 */
suspend fun androidExternalExchangeFile(
    resolver: ContentResolver,
    intent: Intent,
): ExternalExchangeFile? = withContext(Dispatchers.IO) {
    val uri = intent.data
        ?: IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        ?: return@withContext null
    val name = runCatching { exchangeDisplayName(resolver, uri) }.getOrNull()
        ?: uri.lastPathSegment?.substringAfterLast('/')
    val declared = intent.type ?: runCatching { resolver.getType(uri) }.getOrNull()
    val type = exchangeMimeTypes[declared.orEmpty().substringBefore(';').trim().lowercase()]
        ?: ExchangeFileType.entries.firstOrNull { name.orEmpty().lowercase().endsWith(".${it.extension}") }
        ?: return@withContext null
    ExternalExchangeFile(type, { name }) { limit ->
        withContext(Dispatchers.IO) {
            val stream = resolver.openInputStream(uri) ?: error("$uri")
            stream.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Checked before writing, so an oversized file is refused instead of cut.
                    require(buffer.size() + read <= limit) { "$uri" }
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
        }
    }
}

/** The MIME types the manifest's VIEW and SEND filters take, by the kind of file they carry. */
private val exchangeMimeTypes = listOf("text/calendar", "text/x-vcalendar", "application/ics", "application/icalendar")
    .associateWith { ExchangeFileType.ICALENDAR } +
    listOf("text/vcard", "text/x-vcard", "text/directory", "application/vcard", "application/x-vcard")
        .associateWith { ExchangeFileType.VCARD }

private fun exchangeDisplayName(resolver: ContentResolver, uri: Uri): String? =
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
    }
