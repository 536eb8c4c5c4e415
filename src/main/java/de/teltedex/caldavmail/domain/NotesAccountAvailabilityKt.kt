/*
 * Loads and saves account availability in the UI preferences under one key, and bumps a shared
 * counter after each save so collectors can reload.
 */
@file:JvmName("NotesAccountAvailabilityKt")

package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val NotesAccountAvailabilityKey = "notes-account-availability"

/** Incremented after every saved availability change. */
val notesAccountAvailabilityChanges = MutableStateFlow(0L)

suspend fun PreferencesStore.loadNotesAccountAvailability(): NotesAccountAvailability =
    NotesAccountAvailability.decode(loadUiValue(NotesAccountAvailabilityKey))

suspend fun PreferencesStore.saveNotesAccountAvailability(value: NotesAccountAvailability) {
    saveUiValue(NotesAccountAvailabilityKey, value.encode())
    // This runs only after saveUiValue returns, so a failed save leaves the counter unchanged.
    notesAccountAvailabilityChanges.update { it + 1 }
}
