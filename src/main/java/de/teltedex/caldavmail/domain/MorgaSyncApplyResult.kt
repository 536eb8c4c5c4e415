package de.teltedex.caldavmail.domain

/** Result of applying sync changes: per-record revisions, current revision and, if known, the applied records. */
data class MorgaSyncApplyResult(
    val revisions: Map<String, Long>,
    val currentRevision: Long,
    val applied: List<MorgaSyncAppliedRecord>? = null,
)
