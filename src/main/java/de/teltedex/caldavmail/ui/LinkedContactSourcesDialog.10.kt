/*
 * Builds small Compose pieces for picking a CardDAV origin and for choosing whether a linked
 * contact source syncs both ways. The assign button reads a shared MutableState URL during
 * composition, so each edit recomposes it and runs validation again. The actions composable places
 * an optional extra button before cancel. The direction row passes every toggle to its caller,
 * which owns the boolean and must pass the new value back in.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity

// Assign button of the CardDAV origin dialog; enabled only while the entered URL
// resolves to a collection identity.
@Composable
private fun CardDavOriginAssign(onAssign: (String) -> Unit, url: MutableState<String>) {
    // Any exception from parsing counts as invalid, so a blank or malformed URL disables the
    // button instead of failing composition.
    val isValid = runCatching { cardDavCollectionIdentity(url.value) }.isSuccess

    TextButton(
        onClick = { onAssign(url.value) },
        enabled = isValid,
    ) {
        Text(tr("contacts.origin_picker_assign"))
    }
}

@Composable
private fun CardDavOriginActions(
    onUnknown: (() -> Unit)?,
    onDismiss: () -> Unit,
    unknownLabel: String,
) {
    // With a null callback the extra button is left out, leaving only cancel.
    if (onUnknown != null) {
        TextButton(onClick = onUnknown) {
            // unknownLabel is a translation key, not display text.
            Text(tr(unknownLabel))
        }
    }
    TextButton(onClick = onDismiss) {
        Text(tr("common.cancel"))
    }
}

@Composable
internal fun ContactSourceDirection(
    bidirectional: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = bidirectional,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onChange,
            )
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row is toggleable, so the checkbox itself takes no clicks.
        Checkbox(checked = bidirectional, onCheckedChange = null, enabled = enabled)
        Column {
            Text(tr("contacts.linked_source_bidirectional"))
            if (!bidirectional) {
                Text(
                    tr("contacts.linked_source_import_only"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
