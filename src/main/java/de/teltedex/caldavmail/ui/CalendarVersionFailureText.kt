package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.isCalendarVersionFailure

/**
 * A failure because the server's copy changed meanwhile reads as the calendar's "changed" text,
 * so the user reviews the current version; anything else as a safe UI error.
 */
internal fun Throwable.calendarVersionFailureText(i18n: MorgaI18n): String =
    if (isCalendarVersionFailure(this)) i18n.text("calendar_core.changed") else safeUiError()

@JvmName("calendarVersionFailureTextOf")
internal fun calendarVersionFailureText(failure: Throwable, i18n: MorgaI18n): String = failure.calendarVersionFailureText(i18n)
