/*
 * Holds private tag strings for team calendar originals, plus two internal checks used on
 * identifiers and keys.
 */
@file:JvmName("TeamCalendarOriginalsKt")

package de.teltedex.caldavmail.domain

private const val TEAM_EVENT = "team-calendar-original-event-v1"

private const val TEAM_INDEX = "team-calendar-original-index-v1"

private const val TEAM_SOURCE = "team-calendar-original-source-v1"

private const val INDEX_SCOPE = "team-calendar-original-index-v1"

private const val INDEX_MAX = 1_000_000

/**
 * Matches only lowercase version-4 UUID text, with the variant nibble limited to 8, 9, a or b.
 */
internal val teamOriginalId =
    Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")

/**
 * require throws IllegalArgumentException unless calendarOriginalBytes yields exactly 32 bytes for
 * the value.
 */
internal fun checkTeamOriginalKey(value: String) =
    require(calendarOriginalBytes(value).size == 32)
