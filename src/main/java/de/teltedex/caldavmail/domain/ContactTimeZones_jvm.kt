/*
 * Builds time-zone choices from the JVM's available zone ids. Each id gets a full localized name
 * and its UTC offset at the given instant. The list is sorted by label, then by id.
 */
package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Built once on first use, and used for membership checks so that unknown ids return null before
 * ZoneId.of is called.
 */
private val contactZoneIds by lazy { ZoneId.getAvailableZoneIds().toSet() }

fun contactTimeZone(id: String, language: String, atEpochMillis: Long): ContactTimeZoneChoice? {
    if (id !in contactZoneIds) return null
    val zone = ZoneId.of(id)
    val offset = zone.rules.getOffset(Instant.ofEpochMilli(atEpochMillis))
    return ContactTimeZoneChoice(
        id,
        zone.getDisplayName(TextStyle.FULL, Locale.forLanguageTag(language)),
        if (offset.totalSeconds == 0) "UTC+00:00" else "UTC${offset.id}",
    )
}

fun contactTimeZones(language: String, atEpochMillis: Long): List<ContactTimeZoneChoice> =
    contactZoneIds.mapNotNull { contactTimeZone(it, language, atEpochMillis) }
        .sortedWith(compareBy({ it.label }, { it.id }))
