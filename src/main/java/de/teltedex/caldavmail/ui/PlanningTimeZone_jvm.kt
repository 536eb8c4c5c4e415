/*
 * Resolves the time zone used for calendar planning and turns a typed local date and time into
 * candidate instants in that zone. planningZone uses the explicit id if it is not blank and
 * otherwise the user's planning zone id, passing either to CalendarDates.zoneOrLocal.
 * calendarLocalTimeChoices returns one choice per valid offset, or null on bad input.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import de.teltedex.caldavmail.protocol.CalendarDates

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

fun planningZone(explicit: String = ""): ZoneId = CalendarDates.zoneOrLocal(
    if (explicit.isBlank()) userPlanningTimeZoneId.value else explicit,
)

internal fun currentPlanningTimeZoneId(): String = planningZone().id

internal fun calendarLocalTimeChoices(
    date: String,
    time: String,
    timeZoneId: String,
): List<CalendarLocalTimeChoice>? = runCatching {
    // STRICT resolution with uuuu rejects dates such as "31.02.2024", and runCatching turns the
    // parse failure into null.
    val local = LocalDateTime.parse(
        "${date.trim()} ${time.trim()}",
        DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT),
    )
    // A time skipped by a clock change yields an empty list, a repeated time yields two choices,
    // and other times yield one.
    planningZone(timeZoneId).rules.getValidOffsets(local).map { offset ->
        CalendarLocalTimeChoice(
            epochMillis = local.toInstant(offset).toEpochMilli(),
            offset = offset.id,
        )
    }
}.getOrNull()
