/*
 * Passes the same four arguments to saveViewedBook as persistViewedBook does, so the two behave
 * alike.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun persistViewedBookAlt(
    preferences: PreferencesStore,
    viewPreference: MutableState<String?>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) {
    saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
}
