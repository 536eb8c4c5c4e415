package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

/**
 * A publication takes members only once it exists: where the dialog may create it, it is
 * published first, and [published] turns on only after that succeeded.
 */
internal suspend fun ensurePublication(
    canManageSharing: Boolean,
    createPublication: suspend () -> Unit,
    published: MutableState<Boolean>,
) {
    if (canManageSharing && !published.value) {
        createPublication()
        published.value = true
    }
}
