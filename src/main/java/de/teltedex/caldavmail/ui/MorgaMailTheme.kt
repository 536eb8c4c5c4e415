package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The Material theme of the mail screens in MOrga's colours. Screens that run outside the main
 * window (the notification reply) wrap themselves in it so they look like the app.
 */
@Composable
fun MorgaMailTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MorgaAppearance.blue,
            secondary = MorgaAppearance.headerBlue,
            background = MorgaAppearance.Background,
            surface = MorgaAppearance.paper,
            onSurface = MorgaAppearance.ink,
            outline = MorgaAppearance.line,
            error = MorgaAppearance.Danger,
        ),
        content = content,
    )
}
