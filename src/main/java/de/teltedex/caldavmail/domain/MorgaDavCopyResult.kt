package de.teltedex.caldavmail.domain

/**
 * Name of the target collection and how many entries were copied.
 */
internal data class MorgaDavCopyResult(
    val collectionName: String,
    val count: Int,
)
