/*
 * Holds one calendar conflict: its revisions, the local versions keyed by id, the nullable local
 * and remote contents, and the reason.
 */
package de.teltedex.caldavmail.domain

/**
 * The last five fields have defaults and can be omitted. The generated equals, hashCode and copy
 * still use every field.
 */
data class MorgaDavCalendarConflict(
    val collectionId: String,
    val epoch: Long,
    val uri: String,
    val davRevision: Long,
    val syncRevision: Long,
    val sourceVersion: Long,
    val localVersions: Map<String, Long>,
    val local: String?,
    val remote: String?,
    val reason: String,
    val interpretationTimeZone: String = "",
    val canDiscardDav: Boolean = false,
    val discardLocalIds: Set<String> = emptySet(),
    val localCopyTarget: String? = null,
    val davCopyTarget: String? = null
) {
    // Renders only the reason; every other field is redacted.
    override fun toString(): String =
        "MorgaDavCalendarConflict(reason=$reason, [redacted])"
}
