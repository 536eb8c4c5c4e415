/*
 * Converts between epoch-millisecond instants and the calendar screen's local dates, day indices
 * and dd.MM.yyyy / HH:mm strings. A CalendarWindow from calendarWindow or calendarDayWindowAt
 * fixes a start instant, and every per-day helper turns that instant back into a LocalDate in
 * planningZone() and adds dayIndex, so windows and helpers must agree on that zone. Event helpers
 * map events into the same index space, reading all-day events in their own zone via
 * CalendarDates.zoneOrLocal and timed events in the display zone. Parsing helpers wrapped in
 * runCatching return null instead of throwing on malformed text.
 */
package de.teltedex.caldavmail.ui

import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.protocol.CalendarDates
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Builds the visible range around today, paged by pageOffset; the end date is exclusive. DAYS and
 * WEEKS move by whole pages of the clamped amount, while MONTH and YEAR move by calendar months or
 * years and pad out to full Monday–Sunday weeks. For example, DAYS with amount 3 and pageOffset 1
 * starts three days after today and spans 3 days, while amount 20 is clamped to 14.
 */
internal fun calendarWindow(
    kind: CalendarRangeKind,
    amount: Int,
    pageOffset: Int = 0,
): CalendarWindow {
    val zone = planningZone()
    val today = LocalDate.now(zone)
    // pageOffset shifts these anchors only for MONTH and YEAR; DAYS and WEEKS apply it further
    // down.
    val thisMonth = today.withDayOfMonth(1).plusMonths(pageOffset.toLong())
    val thisYear = today.withDayOfYear(1).plusYears(pageOffset.toLong())
    val start = when (kind) {
        // Seven or more days snap to the week's Monday, so a week-sized DAYS view lines up with
        // week rows.
        CalendarRangeKind.DAYS -> (
            if (amount >= 7) today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            else today
            ).plusDays(pageOffset * amount.coerceIn(1, 14).toLong())

        // Starts on the Monday on or before the 1st. A month whose 1st is a Friday therefore
        // starts four days earlier.
        CalendarRangeKind.MONTH -> thisMonth.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        CalendarRangeKind.WEEKS -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .plusWeeks(pageOffset * amount.coerceIn(1, 8).toLong())

        CalendarRangeKind.YEAR -> thisYear.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }
    val end = when (kind) {
        CalendarRangeKind.DAYS -> start.plusDays(amount.coerceIn(1, 14).toLong())
        // Extends to the Sunday on or after the next month's 1st, then adds a day because end is
        // exclusive. If the next 1st is a Monday, the grid runs through that whole following week.
        CalendarRangeKind.MONTH -> thisMonth.plusMonths(1)
            .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
            .plusDays(1)
        CalendarRangeKind.WEEKS -> start.plusWeeks(amount.coerceIn(1, 8).toLong())
        CalendarRangeKind.YEAR -> thisYear.plusYears(1)
            .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
            .plusDays(1)
    }
    // DAYS and WEEKS labels show end minus one day, because end is the exclusive bound.
    val label = when (kind) {
        CalendarRangeKind.MONTH -> thisMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        CalendarRangeKind.YEAR -> thisYear.year.toString()
        else -> "${start.format(DateTimeFormatter.ofPattern("dd.MM."))} – ${
            end.minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }"
    }
    // Both bounds are local midnights in the zone, so a window containing a DST change is not a
    // multiple of 24 hours. weekNumber is the ISO week of the first visible day.
    return CalendarWindow(
        fromEpochMillis = start.atStartOfDay(zone).toInstant().toEpochMilli(),
        toEpochMillis = end.atStartOfDay(zone).toInstant().toEpochMilli(),
        rangeLabel = label,
        weekNumber = start.get(WeekFields.ISO.weekOfWeekBasedYear()),
        dayCount = ChronoUnit.DAYS.between(start, end).toInt(),
    )
}

/**
 * Like the DAYS branch of calendarWindow, but it is anchored on an arbitrary instant, shifts by
 * raw days rather than pages, and has no upper clamp on amount. With amount 7, a Thursday anchor
 * and dayOffset 7, it starts on the following Monday.
 */
internal fun calendarDayWindowAt(
    epochMillis: Long,
    amount: Int,
    dayOffset: Int,
): CalendarWindow {
    val zone = planningZone()
    val anchor = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    val visibleDays = amount.coerceAtLeast(1)
    val first = (
        if (visibleDays >= 7) anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        else anchor
        ).plusDays(dayOffset.toLong())
    val end = first.plusDays(visibleDays.toLong())
    return CalendarWindow(
        fromEpochMillis = first.atStartOfDay(zone).toInstant().toEpochMilli(),
        toEpochMillis = end.atStartOfDay(zone).toInstant().toEpochMilli(),
        rangeLabel = "${first.format(DateTimeFormatter.ofPattern("dd.MM."))} – ${
            end.minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }",
        weekNumber = first.get(WeekFields.ISO.weekOfWeekBasedYear()),
        dayCount = visibleDays,
    )
}

/**
 * dayIndex counts days from the window's first date to the event's start date. It can be negative
 * or past the window's last day for events outside the view.
 */
internal fun calendarEventPresentation(
    event: CalendarEvent,
    window: CalendarWindow,
): CalendarEventPresentation {
    val displayZone = planningZone()
    // All-day events are read in their stored zone so that their midnight boundaries stay on the
    // intended date when the display zone differs.
    val zone = if (event.allDay) CalendarDates.zoneOrLocal(event.timeZoneId) else displayZone
    val start = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone)
    val end = Instant.ofEpochMilli(event.endEpochMillis).atZone(zone)
    val first = Instant.ofEpochMilli(window.fromEpochMillis).atZone(displayZone).toLocalDate()
    return CalendarEventPresentation(
        dayIndex = ChronoUnit.DAYS.between(first, start.toLocalDate()).toInt(),
        hour = if (event.allDay) 0 else start.hour,
        startLabel = start.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())),
        periodLabel = "${
            start.format(DateTimeFormatter.ofPattern("EEE, dd.MM. HH:mm", Locale.getDefault()))
        } – ${
            end.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()))
        }",
    )
}

/**
 * True for all-day events and for timed events whose local start and end dates differ.
 */
internal fun calendarEventUsesAllDayLane(event: CalendarEvent): Boolean {
    if (event.allDay) return true

    val zone = planningZone()
    val startDate = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone).toLocalDate()
    // end is exclusive, so one millisecond is subtracted. A 22:00–00:00 event then ends at
    // 23:59:59.999 on its start day and stays out of the lane. The coercion keeps zero-length or
    // inverted events on their start date.
    val inclusiveEnd = (event.endEpochMillis - 1).coerceAtLeast(event.startEpochMillis)
    val endDate = Instant.ofEpochMilli(inclusiveEnd).atZone(zone).toLocalDate()
    return endDate.isAfter(startDate)
}

/**
 * Returns the inclusive span of day indices the event touches, using the same exclusive-end
 * adjustment as calendarEventUsesAllDayLane. The span is not clipped to the window, so it may
 * start below 0 or end past dayCount - 1.
 */
internal fun calendarEventDayRange(
    event: CalendarEvent,
    window: CalendarWindow,
): IntRange {
    val displayZone = planningZone()
    val eventZone = if (event.allDay) CalendarDates.zoneOrLocal(event.timeZoneId) else displayZone
    val startDate = Instant.ofEpochMilli(event.startEpochMillis).atZone(eventZone).toLocalDate()
    val inclusiveEnd = (event.endEpochMillis - 1).coerceAtLeast(event.startEpochMillis)
    val endDate = Instant.ofEpochMilli(inclusiveEnd).atZone(eventZone).toLocalDate()
    val firstDate = Instant.ofEpochMilli(window.fromEpochMillis).atZone(displayZone).toLocalDate()
    val first = ChronoUnit.DAYS.between(firstDate, startDate).toInt()
    val last = ChronoUnit.DAYS.between(firstDate, endDate).toInt()
    return first..last
}

/**
 * True when dayIndex falls anywhere in the event's multi-day span, not only on its start day.
 */
internal fun calendarEventOccursOnDay(
    event: CalendarEvent,
    window: CalendarWindow,
    dayIndex: Int = 0,
): Boolean {
    val range = calendarEventDayRange(event, window)
    return dayIndex in range.first..range.last
}

internal fun calendarDayLabel(
    window: CalendarWindow,
    dayIndex: Int,
    languageCode: String? = null,
): String {
    val date = Instant.ofEpochMilli(window.fromEpochMillis)
        .atZone(planningZone())
        .toLocalDate()
        .plusDays(dayIndex.toLong())
    // A null languageCode falls back to the default locale.
    val locale = languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()
    return date.format(DateTimeFormatter.ofPattern("EEE d", locale))
}

internal fun calendarDayNumber(window: CalendarWindow, dayIndex: Int): String =
    Instant.ofEpochMilli(window.fromEpochMillis).atZone(planningZone()).toLocalDate()
        .plusDays(dayIndex.toLong()).dayOfMonth.toString()

internal fun calendarMonthLabel(
    window: CalendarWindow,
    dayIndex: Int = 0,
    languageCode: String? = null,
): String {
    val locale = languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()
    return Instant.ofEpochMilli(window.fromEpochMillis).atZone(planningZone()).toLocalDate()
        .plusDays(dayIndex.toLong()).format(DateTimeFormatter.ofPattern("MMMM yyyy", locale))
}

/**
 * TODAY is tested first, so a Saturday or Sunday that is today is reported as TODAY.
 */
internal fun calendarDayKind(window: CalendarWindow, dayIndex: Int): CalendarDayKind {
    val zone = planningZone()
    val date = Instant.ofEpochMilli(window.fromEpochMillis).atZone(zone).toLocalDate()
        .plusDays(dayIndex.toLong())
    return when {
        date == LocalDate.now(zone) -> CalendarDayKind.TODAY
        date.dayOfWeek == DayOfWeek.SATURDAY -> CalendarDayKind.SATURDAY
        date.dayOfWeek == DayOfWeek.SUNDAY -> CalendarDayKind.SUNDAY
        else -> CalendarDayKind.NORMAL
    }
}

/**
 * The hour is clamped to 0..23. A local time inside a DST gap is moved later by java.time's
 * ZonedDateTime resolution.
 */
internal fun calendarCellStart(window: CalendarWindow, dayIndex: Int, hour: Int): Long {
    val zone = planningZone()
    return Instant.ofEpochMilli(window.fromEpochMillis).atZone(zone).toLocalDate()
        .plusDays(dayIndex.toLong())
        .atTime(hour.coerceIn(0, 23), 0)
        .atZone(zone)
        .toInstant().toEpochMilli()
}

/**
 * Today at 09:00 in the planning zone.
 */
internal fun calendarDefaultEventStart(): Long {
    val zone = planningZone()
    return LocalDate.now(zone).atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
}

internal fun calendarTimeZoneId(timeZoneId: String): String =
    CalendarDates.zoneOrLocal(timeZoneId).id

/**
 * Days are added to the zoned date-time, so the local clock time is kept and a shift across a DST
 * change is not days × 24 hours.
 */
internal fun shiftCalendarDays(epochMillis: Long, days: Long, timeZoneId: String): Long =
    Instant.ofEpochMilli(epochMillis).atZone(CalendarDates.zoneOrLocal(timeZoneId)).plusDays(days)
        .toInstant().toEpochMilli()

internal fun calendarInputDate(epochMillis: Long, timeZoneId: String = ""): String =
    Instant.ofEpochMilli(epochMillis).atZone(planningZone(timeZoneId))
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

internal fun calendarInputTime(epochMillis: Long, timeZoneId: String = ""): String =
    Instant.ofEpochMilli(epochMillis).atZone(planningZone(timeZoneId))
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Returns null when calendarLocalTimeChoices yields null or any number of choices other than
 * exactly one.
 */
internal fun calendarInputEpochMillis(
    date: String,
    time: String,
    timeZoneId: String = "",
): Long? =
    calendarLocalTimeChoices(date, time, timeZoneId)?.singleOrNull()?.epochMillis

/**
 * The date is pinned to midnight UTC rather than the planning zone, so the millisecond value
 * encodes only the calendar date.
 */
internal fun calendarDatePickerMillis(date: String): Long? =
    runCatching {
        LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("dd.MM.uuuu"))
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

internal fun calendarMonthGrid(
    anchorDate: String,
    monthOffset: Int,
    languageCode: String? = null,
): CalendarMonthGrid {
    val formatter = DateTimeFormatter.ofPattern("dd.MM.uuuu")
    // An unparseable anchor falls back to today's month.
    val anchor = runCatching { LocalDate.parse(anchorDate, formatter) }
        .getOrElse { LocalDate.now(planningZone()) }
        .withDayOfMonth(1)
        .plusMonths(monthOffset.toLong())
    // Steps back to the Monday of the 1st's week. A 1st on a Wednesday (value 3) moves back 2
    // days.
    val gridStart = anchor.minusDays((anchor.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
    val locale = languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()
    // Forty-two cells, or six Monday-based weeks, cover any month however its days fall. Weekday
    // headers come from gridStart, so Monday is the first header.
    return CalendarMonthGrid(
        label = anchor.format(DateTimeFormatter.ofPattern("MMMM uuuu", locale)),
        year = anchor.year,
        weekdayLabels = (0L..6L).map { offset ->
            gridStart.plusDays(offset).format(DateTimeFormatter.ofPattern("EE", locale))
        },
        days = (0L..41L).map { offset ->
            val date = gridStart.plusDays(offset)
            CalendarMonthDay(
                date = date.format(formatter),
                dayOfMonth = date.dayOfMonth,
                inCurrentMonth = date.month == anchor.month,
                kind = when {
                    // Compared cell by cell against today in the planning zone.
                    date == LocalDate.now(planningZone()) -> CalendarDayKind.TODAY
                    date.dayOfWeek == DayOfWeek.SATURDAY -> CalendarDayKind.SATURDAY
                    date.dayOfWeek == DayOfWeek.SUNDAY -> CalendarDayKind.SUNDAY
                    else -> CalendarDayKind.NORMAL
                },
            )
        },
    )
}

/**
 * The arithmetic is zone-free on a LocalDateTime. 23:30 plus 60 minutes gives 00:30 on the next
 * date, and negative minutes move backwards.
 */
internal fun calendarDateTimePlusMinutes(
    date: String,
    time: String,
    minutes: Int,
): CalendarDateTimeValue? =
    runCatching {
        val start = LocalDateTime.parse(
            "${date.trim()} ${time.trim()}",
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm"),
        )
        val end = start.plusMinutes(minutes.toLong())
        CalendarDateTimeValue(
            date = end.toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.uuuu")),
            time = end.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
        )
    }.getOrNull()

internal fun calendarEventFontFamily(): FontFamily =
    FontFamily(
        Typeface.create("sans-serif-condensed", Typeface.NORMAL),
    )

/**
 * Turns an inclusive last date into the exclusive end instant, the next day's midnight in the
 * zone. An event ending on the 5th is stored as ending at the start of the 6th.
 */
internal fun calendarAllDayEndEpochMillis(
    inclusiveEndDate: String,
    timeZoneId: String = "",
): Long? =
    runCatching {
        LocalDate.parse(inclusiveEndDate.trim(), DateTimeFormatter.ofPattern("dd.MM.uuuu"))
            .plusDays(1)
            .atStartOfDay(planningZone(timeZoneId))
            .toInstant()
            .toEpochMilli()
    }.getOrNull()
