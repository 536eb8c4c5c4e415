/*
 * Invokes whichever save callback the state currently holds and returns its result.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

internal suspend fun runSaveOpenEditor(saveOpenEditor: State<suspend () -> Boolean>): Boolean {
    return saveOpenEditor.value()
}
