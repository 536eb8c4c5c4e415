package de.teltedex.caldavmail.domain

/**
 * Broadcast actions besides the widget framework's own after which the calendar widget is redrawn.
 * The calendar section sends none yet, so it refreshes on the framework's actions only.
 */
internal val calendarWidgetRefreshActions: Set<String> = emptySet()
