package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey

/**
 * A section's title in the current language; the same text labels its home-screen widget.
 */
@Composable
fun sectionTitle(section: AppSection): String = tr(workspaceWidgetLabelKey(section))
