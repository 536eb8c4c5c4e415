package de.teltedex.caldavmail.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

/**
 * The thin line between rows of a settings list.
 */
@Composable
fun SettingsItemDivider() {
    HorizontalDivider(color = MorgaAppearance.line)
}
