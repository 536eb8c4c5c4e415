/*
 * Ties a typed record id to three revision counters, a format version and a deletion flag.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavRecordBinding(
    val type: String,
    val id: String,
    val boundRevision: Long,
    val resourceRevision: Long,
    val currentRevision: Long,
    val formatVersion: Int,
    val deleted: Boolean,
)
