/*
 * Identifies a page within a scope, optionally naming one element.
 */
package de.teltedex.caldavmail.domain

data class NotePageTarget(
    val scope: String,
    val pageId: String,
    val elementId: String? = null,
)
