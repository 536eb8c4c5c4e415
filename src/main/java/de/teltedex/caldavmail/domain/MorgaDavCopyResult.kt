/*
 * Pairs a collection name with the item count of a copy operation.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCopyResult(
    val collectionName: String,
    val count: Int,
)
