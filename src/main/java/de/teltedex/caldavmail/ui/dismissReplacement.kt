package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

/**
 * Drops the reviewed replacement without importing it. An opened file that was to be imported
 * automatically has nothing left to do then, so its screen closes as well.
 */
internal fun dismissReplacement(
    importAutomatically: Boolean,
    onExternalClose: () -> Unit,
    replacement: MutableState<CalendarFileReplacement?>,
) {
    replacement.value = null
    if (importAutomatically) onExternalClose()
}
