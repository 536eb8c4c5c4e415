package de.teltedex.caldavmail.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import de.teltedex.caldavmail.protocol.CalDavEventReader
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The editor's repeat choice over [CalendarRecurrenceEditorState]: no repeat (null) or a
 * frequency, its interval and where the series ends (never, on a date, after a number of times).
 */
@Composable
internal fun CalendarRecurrenceEditor(
    state: CalendarRecurrenceEditorState?,
    startEpochMillis: Long,
    enabled: Boolean,
    onChange: (CalendarRecurrenceEditorState?) -> Unit,
) {
    Text(tr("calendar.repeat"), fontWeight = FontWeight.Bold)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        TextButton(enabled = enabled, onClick = { onChange(null) }) {
            Text(tr("calendar.repeat_none"), fontWeight = if (state == null) FontWeight.Bold else null)
        }
        CalendarRecurrenceFrequency.entries.forEach { frequency ->
            TextButton(enabled = enabled, onClick = {
                onChange((state ?: calendarRecurrenceEditorState("FREQ=${frequency.ruleValue}", startEpochMillis))?.copy(frequency = frequency))
            }) {
                Text(tr("calendar.repeat_${frequency.name.lowercase()}"), fontWeight = if (state?.frequency == frequency) FontWeight.Bold else null)
            }
        }
    }
    if (state == null) return
    OutlinedTextField(
        state.interval.toString(),
        { text -> text.toIntOrNull()?.takeIf { it in 1..999 }?.let { onChange(state.copy(interval = it)) } },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(tr("calendar.repeat_interval")) },
    )
    Row {
        CalendarRecurrenceEnd.entries.forEach { end ->
            TextButton(enabled = enabled, onClick = { onChange(state.copy(end = end)) }) {
                Text(tr("calendar.repeat_${end.name.lowercase()}"), fontWeight = if (state.end == end) FontWeight.Bold else null)
            }
        }
    }
    when (state.end) {
        CalendarRecurrenceEnd.FOREVER -> Unit
        CalendarRecurrenceEnd.UNTIL -> OutlinedTextField(
            state.untilDate, { onChange(state.copy(untilDate = it)) }, Modifier.fillMaxWidth(), enabled = enabled,
            label = { Text(tr("calendar.repeat_until")) },
        )
        CalendarRecurrenceEnd.COUNT -> OutlinedTextField(
            state.count.toString(),
            { text -> text.toIntOrNull()?.takeIf { it in 1..9999 }?.let { onChange(state.copy(count = it)) } },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(tr("calendar.repeat_count")) },
        )
    }
}

/**
 * The editor state of an RRULE value; null for a blank rule or one without a known FREQ. Where the
 * rule names no end, untilDate and count still hold values (the start's date, 10 times), so
 * switching the end shows something to change.
 */
internal fun calendarRecurrenceEditorState(rule: String?, startEpochMillis: Long): CalendarRecurrenceEditorState? {
    val parts = CalDavEventReader.recurrenceRule(rule?.removePrefix("RRULE:"))
    val frequency = CalendarRecurrenceFrequency.entries.firstOrNull { it.ruleValue == parts["FREQ"] } ?: return null
    val byDay = parts["BYDAY"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
    val until = parts["UNTIL"]?.take(8)?.let { runCatching { LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() }
    return CalendarRecurrenceEditorState(
        frequency = frequency,
        interval = parts["INTERVAL"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        weekdays = if (frequency == CalendarRecurrenceFrequency.WEEKLY) byDay.map { it.takeLast(2) }.toSet() else emptySet(),
        monthlyPattern = when {
            parts["BYMONTHDAY"] == "-1" -> CalendarMonthlyPattern.LAST_DAY
            byDay.singleOrNull()?.startsWith("-1") == true -> CalendarMonthlyPattern.LAST_WEEKDAY
            byDay.singleOrNull()?.firstOrNull()?.isDigit() == true -> CalendarMonthlyPattern.NTH_WEEKDAY
            else -> CalendarMonthlyPattern.DAY_OF_MONTH
        },
        end = when {
            until != null -> CalendarRecurrenceEnd.UNTIL
            parts["COUNT"]?.toIntOrNull() != null -> CalendarRecurrenceEnd.COUNT
            else -> CalendarRecurrenceEnd.FOREVER
        },
        untilDate = until?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) ?: calendarInputDate(startEpochMillis),
        count = parts["COUNT"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10,
    )
}

/**
 * The RRULE value of [this] for a series starting at [startEpochMillis]: a monthly pattern other
 * than the day of the month names the start's weekday; UNTIL is a date for all-day series, else
 * the end of that day in the planning zone, in UTC; an unreadable until date fails with
 * [invalidUntilText].
 */
internal fun CalendarRecurrenceEditorState.ruleText(startEpochMillis: Long, allDay: Boolean, invalidUntilText: String): String {
    val start = Instant.ofEpochMilli(startEpochMillis).atZone(planningZone()).toLocalDate()
    val weekday = weekdayCode(start.dayOfWeek)
    val parts = mutableListOf("FREQ=${frequency.ruleValue}")
    if (interval > 1) parts += "INTERVAL=$interval"
    if (frequency == CalendarRecurrenceFrequency.WEEKLY && weekdays.isNotEmpty()) {
        parts += "BYDAY=" + DayOfWeek.entries.map(::weekdayCode).filter { it in weekdays }.joinToString(",")
    }
    if (frequency == CalendarRecurrenceFrequency.MONTHLY) when (monthlyPattern) {
        CalendarMonthlyPattern.DAY_OF_MONTH -> Unit
        CalendarMonthlyPattern.NTH_WEEKDAY -> parts += "BYDAY=${(start.dayOfMonth - 1) / 7 + 1}$weekday"
        CalendarMonthlyPattern.LAST_WEEKDAY -> parts += "BYDAY=-1$weekday"
        CalendarMonthlyPattern.LAST_DAY -> parts += "BYMONTHDAY=-1"
    }
    when (end) {
        CalendarRecurrenceEnd.FOREVER -> Unit
        CalendarRecurrenceEnd.COUNT -> parts += "COUNT=$count"
        CalendarRecurrenceEnd.UNTIL -> {
            val day = requireNotNull(runCatching { LocalDate.parse(untilDate, DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrNull()) { invalidUntilText }
            parts += "UNTIL=" + if (allDay) {
                day.format(DateTimeFormatter.BASIC_ISO_DATE)
            } else {
                UntilFormat.format(day.plusDays(1).atStartOfDay(planningZone()).toInstant().minusSeconds(1))
            }
        }
    }
    return parts.joinToString(";")
}

/**
 * [rule] ended just before the occurrence at [occurrenceStartEpochMillis] ("this and following"
 * leaves the occurrences before it to the old series): its own end dropped, UNTIL one second
 * before (the day before for an all-day series).
 */
internal fun calendarRuleEndingBefore(rule: String, occurrenceStartEpochMillis: Long, allDay: Boolean): String {
    val kept = rule.split(';').map(String::trim).filter(String::isNotEmpty).filterNot {
        it.substringBefore('=').trim().uppercase() in setOf("UNTIL", "COUNT")
    }
    val until = Instant.ofEpochMilli(occurrenceStartEpochMillis).let {
        if (allDay) it.atZone(ZoneOffset.UTC).toLocalDate().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        else UntilFormat.format(it.minusSeconds(1))
    }
    return (kept + "UNTIL=$until").joinToString(";")
}

private val UntilFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

private fun weekdayCode(day: DayOfWeek): String = day.name.take(2)
