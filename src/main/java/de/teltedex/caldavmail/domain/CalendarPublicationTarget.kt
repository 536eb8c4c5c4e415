/*
 * Identifies a publication target, which counts as published once it has a digest or a revision
 * above 1.
 */
package de.teltedex.caldavmail.domain

data class CalendarPublicationTarget(
    val id: String,
    val revision: Long,
    val digest: String = "",
) {
    val isPublished: Boolean get() = digest.isNotEmpty() || revision > 1
}
