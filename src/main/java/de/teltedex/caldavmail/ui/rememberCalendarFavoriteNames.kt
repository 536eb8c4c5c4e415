package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

/**
 * The calendars' own display names by id, read again after every save, so a name given in one
 * row shows at once in every place that lists the calendar. Empty until first read (or when the
 * store cannot be read).
 */
@Composable
internal fun rememberCalendarFavoriteNames(): Map<String, String> {
    val revision by CalendarFavoriteNames.changes.collectAsState()
    return produceState(emptyMap<String, String>(), revision) {
        value = runCatching { CalendarFavoriteNames.load() }.getOrDefault(value)
    }.value
}
