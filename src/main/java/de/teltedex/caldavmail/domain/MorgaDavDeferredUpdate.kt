/*
 * Holds an update's id and revision, a nullable uri and two further revisions.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavDeferredUpdate(
    val id: String,
    val revision: Long,
    val uri: String?,
    val resourceRevision: Long,
    val boundRevision: Long,
)
