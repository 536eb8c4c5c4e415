package de.teltedex.caldavmail.domain

/** What a device write does with the raw contact's photo row. */
enum class DavDeviceContactPhotoAction { KEEP, REMOVE, REPLACE }

/**
 * A card without PHOTO removes the device photo and one with an inline photo replaces it; a photo
 * the device cannot hold (a link, or too large) leaves the device photo as it is.
 */
fun davDeviceContactPhotoAction(card: VCardDocument): DavDeviceContactPhotoAction = when {
    card.properties.none { it.name == "PHOTO" } -> DavDeviceContactPhotoAction.REMOVE
    contactPhoto(card) != null -> DavDeviceContactPhotoAction.REPLACE
    else -> DavDeviceContactPhotoAction.KEEP
}
