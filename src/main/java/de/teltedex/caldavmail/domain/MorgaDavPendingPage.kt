/*
 * Carries one page of raw resource changes plus its paging state.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingPage(
    val epoch: Long,
    val currentRevision: Long,
    val changes: List<MorgaDavRawResource>,
    val hasMore: Boolean,
    val nextAfter: Long
)
