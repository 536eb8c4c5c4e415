package de.teltedex.caldavmail.domain

import android.content.Intent

/**
 * System broadcasts after which the calendar widget's day may read differently: the clock, the
 * date, the time zone or the language changed.
 */
internal val calendarWidgetRefreshActions: Set<String> = setOf(
    Intent.ACTION_TIME_CHANGED,
    Intent.ACTION_DATE_CHANGED,
    Intent.ACTION_TIMEZONE_CHANGED,
    Intent.ACTION_LOCALE_CHANGED,
)
