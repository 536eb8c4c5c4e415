package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore

/** The UI value that remembers which book (its key) or "device" the contacts workspace shows. */
internal const val ViewedContactBookKey = "contacts.viewed-book"

/**
 * Remembers what the workspace shows now, so the next start opens the same book. Nothing is
 * saved while no book is selected and device contacts are not shown.
 */
internal suspend fun saveViewedBook(
    preferences: PreferencesStore,
    viewPreference: MutableState<String?>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) {
    val viewed = if (showingDeviceContacts.value) "device" else selected.value?.key ?: return
    preferences.saveUiValue(ViewedContactBookKey, viewed)
    viewPreference.value = viewed
}
