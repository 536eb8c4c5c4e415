package de.teltedex.caldavmail.domain

/**
 * Zero and below mean "no automatic sync" and become 0, which schedulers drop; other values are
 * kept within one minute and one day.
 */
fun normalizeSyncIntervalMinutes(minutes: Int): Int = if (minutes <= 0) 0 else minutes.coerceIn(1, 24 * 60)
