/*
 * Shows a settings block that lets the user put one app section's widget on the home screen, or
 * explains how to add it by hand. The shared placedWorkspaceWidgets flow decides whether the block
 * shows an "already added" note or the add controls. When supported, the button asks the launcher
 * to pin the widget. A refused or failed request sets a per-section flag that reveals the manual
 * hint.
 */
package de.teltedex.caldavmail.ui

import android.appwidget.AppWidgetManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.placedWorkspaceWidgets
import de.teltedex.caldavmail.domain.refreshWorkspaceWidget
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey
import de.teltedex.caldavmail.domain.workspaceWidgetProvider

@Composable
internal fun WorkspaceWidgetSetting(section: AppSection) {
    val context = LocalContext.current
    val workspaceWidgetManager = remember(context) { AppWidgetManager.getInstance(context) }
    // The SDK check short-circuits, so isRequestPinAppWidgetSupported is read only on API 26 or
    // newer. Even there, the launcher can still report false, which hides the button.
    val canPinWorkspaceWidget = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
        workspaceWidgetManager.isRequestPinAppWidgetSupported
    // Collected as state, so the block switches to the "added" text whenever the emitted set comes
    // to contain this section.
    val placedWorkspaceWidgets by placedWorkspaceWidgets.collectAsState()
    val workspaceWidgetPlaced = section in placedWorkspaceWidgets
    val widgetTitle = if (section == AppSection.MAIL) {
        tr("widget.unread_title")
    } else {
        tr("widget.workspace_title", "section" to tr(workspaceWidgetLabelKey(section)))
    }
    // Keyed on section, so switching to another section hides the fallback hint again.
    val showWorkspaceFallbackHint = remember(section) { mutableStateOf(false) }
    // Refreshes this section's widget on first composition and again whenever context or section
    // changes.
    LaunchedEffect(context, section) { refreshWorkspaceWidget(section) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Contacts uses a bold title in the default style and muted help text; the other sections
        // use titleMedium and the ambient content color.
        if (section == AppSection.CONTACTS) {
            Text(
                text = widgetTitle,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text(
                text = widgetTitle,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            text = tr(if (section == AppSection.MAIL) "widget.unread_help" else "widget.workspace_help"),
            color = if (section == AppSection.CONTACTS) MorgaAppearance.muted else LocalContentColor.current,
            style = MaterialTheme.typography.bodySmall,
        )
        if (workspaceWidgetPlaced) {
            Text(
                text = tr(if (section == AppSection.MAIL) "widget.unread_added" else "widget.workspace_added"),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            if (canPinWorkspaceWidget) {
                OutlinedButton(
                    onClick = {
                        val accepted = runCatching {
                            // requestPinAppWidget returns true only when the request reaches the
                            // launcher, not when the user actually places the widget. runCatching
                            // turns any thrown exception into false, and false also shows the
                            // hint.
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                                workspaceWidgetManager.requestPinAppWidget(
                                    workspaceWidgetProvider(context, section),
                                    null,
                                    null,
                                )
                        }.getOrDefault(false)
                        showWorkspaceFallbackHint.value = !accepted
                    },
                ) {
                    Text(tr(if (section == AppSection.MAIL) "widget.unread_add" else "widget.workspace_add"))
                }
            }
            // On API 25 there is no button and the hint shows at once; on a supporting launcher it
            // shows only after a click that returned false.
            if (!canPinWorkspaceWidget || showWorkspaceFallbackHint.value) {
                Text(
                    text = tr(if (section == AppSection.MAIL) "widget.unread_manual" else "widget.workspace_manual"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
