/*
 * Confirms a calendar keep choice, then clears the UI state; if confirm throws, the state keeps
 * the choice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice

internal suspend fun confirmDavDeviceCalendarKeepChoice(
    choice: DavDeviceCalendarKeepChoice,
    state: MutableState<DavDeviceCalendarKeepChoice?>
) {
    choice.confirm()
    state.value = null
}
