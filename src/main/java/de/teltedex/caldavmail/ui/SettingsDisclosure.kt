package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A settings section that starts closed and opens on its header. The open state is remembered per
 * titleRes, so callers give sections that must not share it distinct keys.
 */
@Composable
fun SettingsDisclosure(
    titleRes: String,
    titleText: String = tr(titleRes),
    content: @Composable ColumnScope.() -> Unit,
) {
    var open by rememberSaveable(titleRes) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsDisclosureHeader(titleText, open) { open = !open }
        if (open) content()
    }
}

/**
 * The lazy-list form: the group keeps one section open at a time, and the content's items follow
 * the header only while its section is the open one.
 */
fun LazyListScope.settingsDisclosure(
    section: String,
    sections: SettingsDisclosureGroup,
    content: LazyListScope.() -> Unit,
) {
    item {
        SettingsDisclosureHeader(tr(section), sections.openSection == section) { sections.toggle(section) }
    }
    if (sections.openSection == section) content()
}

@Composable
private fun SettingsDisclosureHeader(title: String, open: Boolean, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(if (open) "⌄" else "›", style = MaterialTheme.typography.titleLarge)
        }
        SettingsItemDivider()
    }
}
