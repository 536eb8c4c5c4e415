package de.teltedex.caldavmail.domain

/**
 * Which pending new-mail notifications get their own child notification now. Android shows only
 * a limited number per group, so the rest wait behind the summary; when exactly one would wait,
 * [releasesSummarySlot] lets it take the summary's slot instead.
 */
data class MailNotificationExpansion(
    val childTags: Set<String>,
    val releasesSummarySlot: Boolean,
)
