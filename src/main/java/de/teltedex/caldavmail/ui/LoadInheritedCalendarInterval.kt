/*
 * Loads the stored calendar sync interval in minutes and writes it into a Compose state for the
 * UI.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.defaultPreferencesStore

suspend fun loadInheritedCalendarInterval(inheritedCalendarInterval: MutableState<Int>) {
    inheritedCalendarInterval.value = defaultPreferencesStore().load().calendarSyncIntervalMinutes
}
