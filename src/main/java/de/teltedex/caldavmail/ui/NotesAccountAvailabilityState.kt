/*
 * Holds a loaded notes-account availability result or a flag saying that loading it failed.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesAccountAvailability

internal data class NotesAccountAvailabilityState(
    val value: NotesAccountAvailability? = null,
    val failed: Boolean = false
)
