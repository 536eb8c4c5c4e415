/*
 * Settings screens here render either as desktop-style popups (dropdown menus, alert dialogs) or
 * as full-screen stacked pages, depending on the LocalMobileSettingsPages flag. Each
 * MobileSettingsPage reads the breadcrumb path from LocalMobileSettingsPath, extends it with its
 * own title for nested pages, and passes its content to the current LocalSettingsPageWindow to
 * show. WideMobileSettingsHost provides a close callback that nested page headers offer as a close
 * button. The dropdown, dialog and single-choice wrappers let callers stay unaware of which mode
 * is active.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so the popup widgets are used unless an ancestor provides true.
 */
internal val LocalMobileSettingsPages = compositionLocalOf { false }
/**
 * Titles of the enclosing pages, outermost first; empty outside any page.
 */
internal val LocalMobileSettingsPath = compositionLocalOf<List<String>> { emptyList() }
/**
 * Null means page headers show no close button.
 */
internal val LocalCloseMobileSettings = compositionLocalOf<(() -> Unit)?> { null }
/**
 * A static local, so providing a different window recomposes the whole subtree instead of tracking
 * individual reads.
 */
internal val LocalSettingsPageWindow = staticCompositionLocalOf<SettingsPageWindow> {
    NativeSettingsPageWindow
}

/**
 * A full-width tappable row at least 56dp tall with a chevron, followed by a divider, typically
 * used to open a subpage.
 */
@Composable
internal fun MobileSettingsRow(title: String, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take the remaining width, pushing the chevron to the end.
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
            Text("›", style = MaterialTheme.typography.headlineSmall)
        }
        SettingsItemDivider()
    }
}

/**
 * The parent path is read before it is extended, so the header shows only ancestors while nested
 * pages see this title appended: with parent ["Mail"] and title "Server", the header shows "Mail"
 * above "Server" and children get ["Mail", "Server"].
 */
@Composable
internal fun MobileSettingsPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val parent = LocalMobileSettingsPath.current
    val closeSettings = LocalCloseMobileSettings.current
    LocalSettingsPageWindow.current.Show(onBack) {
        CompositionLocalProvider(LocalMobileSettingsPath provides parent + title) {
            Surface(Modifier.fillMaxSize(), color = MorgaAppearance.paper) {
                // The padding keeps the header clear of the system bars and lifts content above
                // the keyboard.
                Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                    MobileSettingsHeader(title, parent, onBack, closeSettings)
                    // On wide screens the content is capped at 760dp and centred; the weight gives
                    // it all the height below the header.
                    Column(
                        Modifier.weight(1f).widthIn(max = 760.dp).fillMaxWidth()
                            .align(Alignment.CenterHorizontally),
                        content = content,
                    )
                }
            }
        }
    }
}

/**
 * With a null onClose the content is composed unchanged; otherwise it gets a root header with an
 * empty path and the close callback is provided to every nested page.
 */
@Composable
internal fun WideMobileSettingsHost(
    onClose: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    if (onClose == null) {
        content()
    } else {
        CompositionLocalProvider(LocalCloseMobileSettings provides onClose) {
            Surface(Modifier.fillMaxSize(), color = MorgaAppearance.paper) {
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // onClose serves as both back and close, so either button leaves settings.
                    MobileSettingsHeader(tr("menu.settings"), emptyList(), onClose, onClose)
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
                }
            }
        }
    }
}

@Composable
internal fun SettingsCloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val closeLabel = tr("common.close")
    // The icon has no description of its own, so the button carries the translated close label for
    // accessibility.
    IconButton(
        onClick = onClose,
        modifier = modifier.semantics { contentDescription = closeLabel },
    ) { Icon(Icons.Default.Close, null) }
}

/**
 * Both the arrow and the whole title column call onBack, giving a large tap target; the breadcrumb
 * joins ancestors with " › ", so ["Mail", "Server"] reads "Mail › Server".
 */
@Composable
private fun MobileSettingsHeader(
    title: String,
    parent: List<String>,
    onBack: () -> Unit,
    closeSettings: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val backLabel = tr("common.back")
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = backLabel },
        ) { Icon(Icons.AutoMirrored.Default.ArrowBack, null) }
        Column(
            Modifier.weight(1f).heightIn(min = 48.dp)
                .clickable(onClickLabel = backLabel, role = Role.Button, onClick = onBack)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            if (parent.isNotEmpty()) {
                Text(
                    parent.joinToString(" › "),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(title, modifier = Modifier.semantics { heading() }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Shown only when a WideMobileSettingsHost above has provided a close callback.
        if (closeSettings != null) SettingsCloseButton(closeSettings)
    }
    HorizontalDivider(color = MorgaAppearance.line)
}

@Composable
internal fun SettingsDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // In popup mode DropdownMenu handles expansion itself; in page mode the page is composed only
    // while expanded, and back acts as dismissal.
    if (!LocalMobileSettingsPages.current) {
        DropdownMenu(expanded, onDismissRequest, modifier = modifier, content = content)
    } else if (expanded) {
        MobileSettingsPage(title ?: tr("settings.choose_value"), onDismissRequest) {
            // Scrollable because the menu entries may not fit on one screen.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), content = content)
        }
    }
}

@Composable
internal fun SettingsPageDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    pageTitle: String? = null,
    parentSection: String? = null,
) {
    // In page mode the dialog's parts are laid out on a full page, and dismissal becomes the back
    // action.
    if (!LocalMobileSettingsPages.current) {
        AlertDialog(onDismissRequest, confirmButton, dismissButton = dismissButton, title = title, text = text)
    } else {
        val path = LocalMobileSettingsPath.current
        // Append the parent section unless it already ends the current path.
        val parentPath = if (parentSection != null && path.lastOrNull() != parentSection) path + parentSection else path
        // With path ["Mail"] and parentSection "Server", the page sees ["Mail", "Server"]; if the
        // path already ends in "Server", it is left as is, so the breadcrumb never reads "Server ›
        // Server".
        CompositionLocalProvider(LocalMobileSettingsPath provides parentPath) {
            MobileSettingsPage(pageTitle ?: tr("settings.choose_value"), onDismissRequest) {
                Column(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                    // When pageTitle is given, the header already shows it, so the dialog's own
                    // title is dropped; otherwise the header falls back to a generic label and the
                    // title appears in the body.
                    if (pageTitle == null) title()
                    Spacer(Modifier.height(12.dp))
                    // The text takes all remaining height, which keeps the buttons at the bottom
                    // of the page.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { text() }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                    // Buttons are right-aligned with dismiss before confirm, matching the usual
                    // dialog order.
                    dismissButton?.invoke()
                    confirmButton()
                    }
                }
            }
        }
    }
}

/**
 * The row shows "title: label" for the current choice, with an empty label when selected matches
 * no choice id; tapping a choice calls onSelect and closes the page.
 */
@Composable
internal fun SettingsSingleChoice(
    title: String,
    selected: String,
    choices: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    // Plain remember keeps the page open across recompositions but not across configuration
    // changes.
    var open by remember { mutableStateOf(false) }
    MobileSettingsRow("$title: ${choices.firstOrNull { it.first == selected }?.second.orEmpty()}", onClick = { open = true })
    if (open) {
        MobileSettingsPage(title, onBack = { open = false }) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                for ((id, label) in choices) {
                    ListItem(
                        headlineContent = { Text(label) },
                        modifier = Modifier.clickable { onSelect(id); open = false },
                        leadingContent = { RadioButton(id == selected, onClick = null) },
                        colors = ListItemDefaults.colors(containerColor = MorgaAppearance.paper),
                    )
                }
            }
        }
    }
}
