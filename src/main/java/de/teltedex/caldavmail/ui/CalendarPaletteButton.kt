/*
 * An icon button that hands each click to onClick; its palette icon has a translated content
 * description and the theme's primary tint.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Opens the colour choice of one calendar. */
@Composable
internal fun CalendarPaletteButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Outlined.Palette, tr("actions.set_favorite_color"), tint = MaterialTheme.colorScheme.primary)
    }
}
