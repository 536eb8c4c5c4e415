package de.teltedex.caldavmail.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The avatar image of a contact's PHOTO value. Only inline `data:` images are decoded: a photo
 * URL would mean a network read for every list row, so it shows the initials instead (null), as
 * does a value that is no image.
 */
internal suspend fun loadContactPhoto(photo: String): ImageBitmap? = withContext(Dispatchers.Default) {
    if (!photo.startsWith("data:", ignoreCase = true) || ";base64," !in photo) return@withContext null
    val bytes = runCatching { Base64.decode(photo.substringAfter(";base64,"), Base64.DEFAULT) }.getOrNull()
        ?: return@withContext null
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
