package de.teltedex.caldavmail.domain

/**
 * One page of the record log. With [hasMore] the next page starts at [currentRevision];
 * [isCalendarAtomicUpload] tells that the server applies calendar pushes as one unit.
 */
data class MorgaSyncBatch(
    val records: List<MorgaSyncRecord>,
    val currentRevision: Long,
    val hasMore: Boolean,
    val isCalendarAtomicUpload: Boolean = false,
)
