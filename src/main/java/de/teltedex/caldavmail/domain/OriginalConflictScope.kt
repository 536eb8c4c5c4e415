/*
 * Identifies a conflict scope by its source id and document id.
 */
package de.teltedex.caldavmail.domain

internal data class OriginalConflictScope(
    val sourceId: String,
    val documentId: String,
)
