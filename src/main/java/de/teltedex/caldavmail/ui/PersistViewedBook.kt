/*
 * Suspend wrapper that passes the preference store and the three view states to saveViewedBook
 * unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun persistViewedBook(
    preferences: PreferencesStore,
    viewPreference: MutableState<String?>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) {
    saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
}
