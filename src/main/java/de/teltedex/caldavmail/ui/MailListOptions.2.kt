/*
 * Supplies a composition-local default for mail list options and builds dropdown menu rows for
 * sorting and filtering the mail list. The sort rows start with a disclosure row that toggles
 * local expanded state. When expanded, one row per column follows, and tapping a row passes that
 * column to onSort. Filter rows mark active filters with a check mark and leave the toggling to
 * the caller's callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Readers outside any provider get a new MailListOptions(). Because the local is static, providing
 * a new value recomposes the whole subtree beneath the provider.
 */
val LocalMailListOptions = staticCompositionLocalOf { MailListOptions() }

@Composable
internal fun MobileMailSortMenuItems(
    sort: DesktopMailSort,
    showRecipients: Boolean,
    onSort: (DesktopMailColumn) -> Unit,
) {
    // Kept only while these items stay composed, so the list starts collapsed each time the menu
    // is reopened.
    var expanded by remember { mutableStateOf(false) }
    FilterDisclosureMenuItem(
        label = tr("mail.sort_by", "column" to tr(sort.column.displayLabel(showRecipients))),
        expanded = expanded,
        onClick = { expanded = !expanded },
    )
    if (expanded) {
        DesktopMailColumn.entries.forEach { column ->
            DropdownMenuItem(
                text = { Text(tr(column.displayLabel(showRecipients))) },
                onClick = { onSort(column) },
                trailingIcon = {
                    if (sort.column == column) {
                        // Only the active sort column shows a direction label.
                        Text(
                            tr(
                                if (sort.descending) "mail.sort_descending" else "mail.sort_ascending",
                            ),
                        )
                    }
                },
            )
        }
    }
}

@Composable
internal fun FilterDisclosureMenuItem(
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        trailingIcon = { Text(if (expanded) "▴" else "▾") },
    )
}

@Composable
internal fun MailMessageFilterMenuItems(
    unreadOnly: Boolean,
    attachmentsOnly: Boolean,
    onUnread: () -> Unit,
    onAttachments: () -> Unit,
    unreadLabel: String = "",
) {
    DropdownMenuItem(
        text = { Text(unreadLabel.ifBlank { tr("menu.only_unread") }) },
        onClick = onUnread,
        trailingIcon = {
            if (unreadOnly) Text("✓")
        },
    )
    DropdownMenuItem(
        text = { Text(tr("menu.only_attachments")) },
        onClick = onAttachments,
        trailingIcon = {
            if (attachmentsOnly) Text("✓")
        },
    )
}
