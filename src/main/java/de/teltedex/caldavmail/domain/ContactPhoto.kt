/*
 * Restricts contact photos to base64 JPEG or PNG data URIs that pass validateContactPhoto, which
 * throws on failure. Card PHOTO values are used directly when already such URIs or, when
 * binary-encoded, rebuilt from the header's TYPE; picked attachments are wrapped the same way and
 * validated.
 */
package de.teltedex.caldavmail.domain

const val ContactPhotoMaxBytes = 1048576

private val photoMimeTypes = listOf("image/jpeg", "image/png")
private val binaryPhoto = Regex("(?i);ENCODING=\"?(b|base64)\"?(?:;|$)")
private val photoType = Regex("(?i);TYPE=\"?(jpeg|jpg|png)\"?(?:;|$)")

fun validateContactPhoto(source: String) {
    // Upper bound on the data-URI length before decoding
    require(source.length <= 1398132 && photoMimeTypes.any { source.startsWith("data:$it;base64,") })
    require(validateNoteImage(source) <= ContactPhotoMaxBytes)
}

fun contactPhoto(card: VCardDocument): String? =
    card.properties.asSequence().filter { it.name == "PHOTO" }.mapNotNull { photo ->
        val source = when {
            photoMimeTypes.any { photo.value.startsWith("data:$it;base64,") } -> photo.value
            binaryPhoto.containsMatchIn(photo.header) -> {
                // A binary photo without a JPEG or PNG TYPE is skipped; jpg becomes jpeg.
                val type = photoType.find(photo.header)?.groupValues?.get(1)?.lowercase()?.replace("jpg", "jpeg") ?: return@mapNotNull null
                "data:image/$type;base64,${photo.value}"
            }
            else -> return@mapNotNull null
        }
        // Failing candidates are dropped, so the first valid PHOTO wins.
        source.takeIf { runCatching { validateContactPhoto(it) }.isSuccess }
    }.firstOrNull()

suspend fun pickContactPhoto(): String? =
    AndroidCalendarAttachmentPicker.pick(ContactPhotoMaxBytes, photoMimeTypes)?.let {
        "data:${it.mimeType.lowercase().replace("image/jpg", "image/jpeg")};base64,${it.base64Data}".also(::validateContactPhoto)
    }
