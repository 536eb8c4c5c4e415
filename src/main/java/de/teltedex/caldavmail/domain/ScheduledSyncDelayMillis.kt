package de.teltedex.caldavmail.domain

/**
 * The delay between scheduled syncs for an interval in minutes; null for 0 or less, which means
 * the source syncs only by hand.
 */
fun scheduledSyncDelayMillis(minutes: Int): Long? =
    normalizeSyncIntervalMinutes(minutes).takeIf { it > 0 }?.let { it * 60_000L }
