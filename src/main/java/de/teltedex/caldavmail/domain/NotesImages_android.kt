/*
 * Measures inline note images and turns the first clipboard item into a data-URI image. The
 * clipboard is read on the main dispatcher. Stream reading, encoding and the size checks run on
 * the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import de.teltedex.caldavmail.protocol.NoteImageSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the decoded byte count, which validate in NotesImages sums.
 */
internal fun validateNoteImage(source: String): Int = NoteImageSupport.decode(source).size

internal suspend fun clipboardNoteImage(): String? {
    val context = AndroidStorageEnvironment.applicationContext()
    val clip = withContext(Dispatchers.Main) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
    } ?: return null
    // An empty clip gives null instead of an error, and only the first item is used.
    if (clip.itemCount == 0) return null
    val item = clip.getItemAt(0)
    item.text?.toString()?.takeIf { it.startsWith("data:image/") }?.let { source ->
        validateNoteImage(source)
        return source
    }
    val uri = item.uri ?: return null
    // Any scheme other than content throws instead of returning null.
    require(uri.scheme == "content") { "Nur lokale Bilder aus der Zwischenablage sind zulässig." }
    return withContext(Dispatchers.IO) {
        // A null stream makes the IO block, and so the whole function, return null.
        val bytes = context.contentResolver.openInputStream(uri)?.use(NoteImageSupport::read)
            ?: return@withContext null
        // Guess the image type from the leading magic byte.
        val kind = when {
            bytes.size >= 8 && bytes[0].toInt() and 0xff == 0x89 -> "png"
            bytes.size >= 3 && bytes[0].toInt() and 0xff == 0xff -> "jpeg"
            bytes.size >= 6 && bytes[0] == 'G'.code.toByte() -> "gif"
            else -> "webp"
        }
        val source = "data:image/$kind;base64," +
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        validateNoteImage(source)
        // Decoding only the bounds reads the dimensions without allocating pixels; a failed decode
        // leaves them non-positive, which the next check rejects.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) {
            "Bild ist ungültig oder zu groß (max. 24 Megapixel)."
        }
        // The Long multiplication avoids Int overflow; for example, 6000 × 4000 = 24,000,000
        // passes, while 6001 × 4000 fails.
        require(bounds.outWidth.toLong() * bounds.outHeight <= 24_000_000L) {
            "Bild ist ungültig oder zu groß (max. 24 Megapixel)."
        }
        source
    }
}
