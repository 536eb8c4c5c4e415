/*
 * Drops any pending calendar copy request when copying is not allowed, and otherwise leaves it
 * untouched.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal suspend fun clearCopyRequest(
    canCopy: Boolean,
    copyRequestState: MutableState<CalendarCopyRequest?>
) {
    if (!canCopy) {
        copyRequestState.value = null
    }
}
