/*
 * Renders a settings section with an optional permission-grant button and one row per contact
 * source whose direct value is null, each labelled with the book currently linked to it. All state
 * is passed in as shared MutableState objects. The grant button hands these to perform together
 * with deviceSyncAction(device). A row button only writes choosingState. displayedAssignment scans
 * books in list order against assignmentsState to decide which book a row names.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import kotlinx.coroutines.CoroutineScope

// Builds the rows that pick an address book for each contact source on the device.
@Composable
internal fun ColumnScope.sourceSettingsContent(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: androidx.compose.runtime.MutableState<DeviceContactSources?>,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    statusState: androidx.compose.runtime.MutableState<String?>,
    assignmentsState: androidx.compose.runtime.MutableState<Map<String, List<ContactSourceLink>>>,
    choosingState: androidx.compose.runtime.MutableState<ContactSourceChoice?>,
) {
    // The `!= true` check shows the button both when permission is denied and when sourcesState is
    // still null.
    if (device != null && sourcesState.value?.hasReadPermission != true) {
        TextButton(
            enabled = !busyState.value,
            onClick = {
                perform(
                    scope,
                    busyState,
                    errorState,
                    statusState,
                    i18n,
                    device,
                    books,
                    assignmentsState,
                    sourcesState,
                    deviceSyncAction(device),
                )
            },
        ) {
            Text(tr("contacts.grant_permission"))
        }
    }
    // The index counts only the filtered choices, so dividers fall between shown rows and never
    // before the first.
    choices.filter { it.direct == null }.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        val assignment = displayedAssignment(books, assignmentsState, choice)
        // The pick button stays enabled with an empty book list if a link already exists, so an
        // existing assignment can still be chosen.
        SettingsSourceActionRow(
            content = {
                Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
                if (choice.source.isSim) {
                    // Only SIM sources get this extra note under the label.
                    Text(
                        tr("contacts.transfer_sim_fields"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            action = {
                OutlinedButton(
                    enabled = !busyState.value && (books.isNotEmpty() || assignment != null),
                    onClick = { choosingState.value = choice },
                ) {
                    // If no book holds a link for this source, the label falls back to the
                    // sync-with text.
                    Text(assignment?.target?.book?.name ?: tr("contacts.sync_with"))
                }
            },
        )
    }
}

// Returns the first address book whose links include the given source, with that link.
internal fun displayedAssignment(
    books: List<BookSelection>,
    assignmentsState: MutableState<Map<String, List<ContactSourceLink>>>,
    choice: ContactSourceChoice,
): SourceAssignment? {
    // Order of books decides ties: if books A and B both hold a matching link, A is returned.
    books.forEach { target ->
        val link = assignmentsState.value[target.key]
            ?.firstOrNull { it.belongsTo(choice.deviceKey, choice.key) }
        if (link != null) return SourceAssignment(target, link)
    }
    // Reached when no book key maps to a list containing a link that belongs to this device key
    // and source key.
    return null
}
