/*
 * Value bundling resource states with an epoch, two revision counters and hasMore/nextAfter
 * fields.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavStatePage(
    val epoch: Long,
    val davRevision: Long,
    val syncRevision: Long,
    val resources: List<MorgaDavResourceState>,
    val hasMore: Boolean,
    val nextAfter: String,
)
