package de.teltedex.caldavmail.domain

/**
 * The text of a source card the device bridge writes and compares: only the fields a device data
 * row can hold, so a read-back is compared with what could be written (photos have their own digest).
 */
internal fun davDeviceContactTextProjection(card: VCardDocument): VCardDocument = card.linkedAndroidTransferCard()
