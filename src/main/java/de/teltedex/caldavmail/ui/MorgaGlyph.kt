package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A single text character used as an icon (e.g. "×"), in the current content color.
 */
@Composable
fun MorgaGlyph(glyph: String, modifier: Modifier = Modifier) {
    Text(glyph, modifier, style = MaterialTheme.typography.titleLarge)
}
