/*
 * Immutable pair of an index and a Compose Offset, compared by value.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.geometry.Offset

internal data class ContactAlphabetDrag(val index: Int, val position: Offset)
