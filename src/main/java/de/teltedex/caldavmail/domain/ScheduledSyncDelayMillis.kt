package de.teltedex.caldavmail.domain

/**
 * The delay between two scheduled syncs for an interval in minutes; null when the interval is off
 * (0 or less), so callers treat such a source as synced only on demand.
 */
internal fun scheduledSyncDelayMillis(minutes: Int): Long? =
    normalizeSyncIntervalMinutes(minutes).takeIf { it > 0 }?.let { it * 60_000L }
