/*
 * Draws a fixed-width menu body with one clickable row per AppSection entry, in enum order, then a
 * divider and a row for the floating switcher. The row of the current section is shown in
 * MorgaAppearance.blue with its click disabled, so choosing it again cannot reach selectSection.
 * The switcher flag is not held here. The row reports the negated value to the caller, which must
 * pass the new value back as floatingSwitcherVisible for the switch to change.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection

/**
 * The workspace menu: every section (the current one marked and not offered again) and the
 * choice whether the floating switcher is shown.
 */
@Composable
internal fun MobileWorkspaceMenu(
    section: AppSection,
    color: Color,
    floatingSwitcherVisible: Boolean,
    onFloatingSwitcherVisibilityChange: (Boolean) -> Unit,
    selectSection: (AppSection) -> Unit,
) {
    Column(Modifier.width(260.dp).padding(vertical = 6.dp)) {
        AppSection.entries.forEach { target ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = target != section) { selectSection(target) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // SETTINGS and MAIL_SETTINGS have their own icons. Every other section is drawn
                // with the switcher glyph of that section, in the same colour as its title.
                when (target) {
                    AppSection.SETTINGS -> MorgaSymbol(MorgaIcon.SETTINGS, color)
                    AppSection.MAIL_SETTINGS -> MailGlyph(color)
                    else -> MobileAppSwitcherGlyph(target, color)
                }
                // The spacer keeps the titles aligned after icons of differing widths.
                Spacer(Modifier.width(14.dp))
                Text(sectionTitle(target), color = if (target == section) MorgaAppearance.blue else color)
            }
        }
        HorizontalDivider(color = MorgaAppearance.line)
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onFloatingSwitcherVisibilityChange(!floatingSwitcherVisible) }
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("menu.floating_switcher"), Modifier.weight(1f), color = color)
            // Because onCheckedChange is null, the switch takes no input of its own. A tap
            // anywhere on the row, the switch included, goes to the row's clickable, which is the
            // only place the flag is toggled.
            Switch(checked = floatingSwitcherVisible, onCheckedChange = null)
        }
    }
}
