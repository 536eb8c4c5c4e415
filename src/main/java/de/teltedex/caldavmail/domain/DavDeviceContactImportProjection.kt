package de.teltedex.caldavmail.domain

/**
 * Projection of one device contact payload imported into a Card book.
 */
data class DavDeviceContactImportProjection(
  val card: VCardDocument,
  val postalLabels: List<String?>,
  val postalSourceIndices: List<Int?>,
  val dateSourceIndices: List<Int> = emptyList()
)
