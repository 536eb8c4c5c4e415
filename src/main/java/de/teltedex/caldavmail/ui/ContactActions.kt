/*
 * Turns a contact card's EMAIL and TEL values into two action buttons, one to compose mail and one
 * to dial. contactChannels pulls the two lists from the card, and ContactActions places a
 * ContactActionButton for each list side by side. Each button cleans its list, then either passes
 * the only address straight to its callback or opens a dropdown so the user can pick one.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.VCardDocument

fun VCardDocument.contactChannels(): ContactChannels =
    ContactChannels(emails = values("EMAIL"), phones = values("TEL"))

@Composable
fun ContactActions(
    channels: ContactChannels,
    enabled: Boolean,
    onCompose: (String) -> Unit,
    onDial: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        ContactActionButton(
            addresses = channels.emails,
            label = tr("mail.address_compose"),
            icon = MorgaIcon.MAIL,
            enabled = enabled,
            onSelect = onCompose,
        )
        ContactActionButton(
            addresses = channels.phones,
            label = tr("contacts.call"),
            icon = MorgaIcon.PHONE,
            enabled = enabled,
            onSelect = onDial,
        )
    }
}

@Composable
private fun ContactActionButton(
    addresses: List<String>,
    label: String,
    icon: MorgaIcon,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Keyed on addresses, so the cleanup runs again only when the list changes. For example, ["
    // a@x ", "a@x", ""] becomes ["a@x"], which gives a single-choice button.
    val choices = remember(addresses) {
        addresses.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }
    // A list with nothing usable renders no button at all, so the row may show zero, one or two
    // buttons.
    if (choices.isEmpty()) return
    // Keyed on choices, so a changed address list resets the menu to closed.
    var expanded by remember(choices) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // With one choice the tap acts at once and no menu opens. With two or more choices the tap
        // only opens the dropdown.
        IconButton(
            onClick = {
                if (choices.size == 1) onSelect(choices.single()) else expanded = true
            },
            modifier = Modifier.size(40.dp).semantics { contentDescription = label },
            enabled = enabled,
        ) {
            MorgaSymbol(icon, LocalContentColor.current, Modifier.size(20.dp))
        }
        // The height cap makes a long address list scroll inside the menu instead of growing past
        // 280dp.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 280.dp),
        ) {
            for (choice in choices) {
                DropdownMenuItem(
                    text = { Text(choice) },
                    onClick = {
                        expanded = false
                        onSelect(choice)
                    },
                )
            }
        }
    }
}
