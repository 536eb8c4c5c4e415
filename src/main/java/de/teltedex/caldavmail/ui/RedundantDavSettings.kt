/*
 * Renders settings sections for device calendars and address books that mirror DAV collections, so
 * the user can hide a mirror behind one of its targets or unhide it again. Each public entry point
 * loads its mirror list inside a SettingsDisclosure and passes it to the shared private
 * composable. That composable reads the hidden map for its kind and shows ordinary rows first,
 * then rows with the manual flag in a nested disclosure. Hiding goes through a confirmation dialog
 * before setDavMirrorHidden runs, and one saving flag disables every action while a save is in
 * flight.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DavMirrorTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.davMirrorRevision
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.setDavMirrorHidden

import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Lists device calendars that mirror DAV collections and lets the user hide them. */
@Composable
fun RedundantCalendarSettings(
    gateway: DeviceCalendarGateway,
    direct: List<Pair<String, CalendarCollection>>,
) {
    SettingsDisclosure("dav.redundant_calendars") {
        // The revision value is not read inside the loader, but as a produceState key any change
        // to it restarts the load.
        val revision by davMirrorRevision.collectAsState()
        // The list starts empty and the block restarts whenever gateway, direct or revision
        // changes.
        val mirrors by produceState(
            emptyList<DavMirror>(), gateway, direct, revision,
        ) {
            loadCalendarMirrors(direct, gateway)
        }
        RedundantDavSettings(DavMirrorKind.CALENDAR, mirrors)
    }
}

/** Lists contact mirrors; without linked read access it offers to request the permission. */
@Composable
fun RedundantContactSettings() {
    // A null device address book ends the composable before anything is drawn. The remember has no
    // keys, so the lookup runs once while this composable stays in composition.
    val device = remember { defaultDeviceAddressBook() } ?: return
    SettingsDisclosure("dav.redundant_books") {
        val scope = rememberCoroutineScope()
        val requesting = remember { mutableStateOf(false) }
        // This counter only serves as the remember key for hasAccess, so bumping it forces
        // hasLinkedReadPermission to be queried again.
        val permissionRevision = remember { mutableIntStateOf(0) }
        val hasAccess = remember(permissionRevision.intValue) { device.hasLinkedReadPermission() }
        val account by morgaCloudSessionChanges.collectAsState()
        val books by addressBookRevision.collectAsState()
        val revision by davMirrorRevision.collectAsState()
        // The load restarts on a session change, an address-book change, a change in access or a
        // mirror revision.
        val mirrors by produceState(
            emptyList<DavMirror>(), device, account, books, hasAccess, revision,
        ) {
            loadContactMirrors(hasAccess, device)
        }
        RedundantDavSettings(DavMirrorKind.CONTACTS, mirrors)
        if (!hasAccess) {
            Text(tr("contacts.linked_source_permission"), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(
                enabled = !requesting.value,
                onClick = { requesting.value = true; scope.launch {
                    requestContactPermission(device, permissionRevision, requesting)
                } },
            ) { Text(tr("contacts.request_linked_source_permission")) }
        }
    }
}

@Composable
private fun RedundantDavSettings(kind: DavMirrorKind, mirrors: List<DavMirror>) {
    val scope = rememberCoroutineScope()
    val revision by davMirrorRevision.collectAsState()
    // The map is reloaded when the kind or the shared mirror revision changes.
    val hidden by produceState(emptyMap<String, String>(), kind, revision) {
        value = hiddenDavMirrors(kind)
    }
    // A non-null value opens the confirmation dialog for that mirror.
    val pending = remember { mutableStateOf<DavMirror?>(null) }
    val saving = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val calendars = kind == DavMirrorKind.CALENDAR
    // A null target is the unhide case. A call made while another save runs is dropped.
    fun saveHidden(mirror: DavMirror, target: DavMirrorTarget?) {
        if (saving.value) return
        saving.value = true
        errorText.value = null
        scope.launch {
            try {
                setDavMirrorHidden(kind, mirror.key, target)
                // pending is cleared only on success, so after a failure the dialog stays open and
                // shows the error.
                pending.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errorText.value = error.safeUiError()
            } finally {
                // The saving flag is reset on every outcome, which re-enables all buttons.
                saving.value = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr(if (calendars) "dav.redundant_calendars_help" else "dav.redundant_books_help"), style = MaterialTheme.typography.bodySmall)
        // Mirrors without any target are listed only while something is still hidden for them.
        val actionable = mirrors.filterNot { it.targets.isEmpty() && it.key !in hidden }

        @Composable fun Rows(rows: List<DavMirror>) {
            // For contacts, a divider goes before every row except the first. Calendar rows get no
            // divider because each is wrapped in CalendarSettingsEntry.
            rows.forEachIndexed { index, mirror ->
                if (!calendars && index > 0) SettingsItemDivider()
                val hiddenTarget = mirror.hiddenTarget(hidden)
                val row = @Composable {
                    SettingsSourceActionRow(
                        content = {
                            Text(mirror.name)
                            hiddenTarget?.let { target ->
                                Text(tr("dav.mirror_hidden"), style = MaterialTheme.typography.bodySmall)
                                SelectionContainer { Text(
                                    target.url,
                                    style = MaterialTheme.typography.bodySmall,
                                ) }
                            }
                        },
                        action = {
                            Column(horizontalAlignment = Alignment.End) {
                                // The hide button needs no resolved hidden target and at least one
                                // target to choose from.
                                if (hiddenTarget == null && mirror.targets.isNotEmpty()) {
                                    OutlinedButton(
                                        enabled = !saving.value,
                                        onClick = { pending.value = mirror },
                                    ) { Text(tr("dav.mirror_no")) }
                                }
                                // Unhide is offered whenever the mirror's key has an entry in the
                                // hidden map, whatever hiddenTarget resolved to.
                                if (mirror.key in hidden) {
                                    OutlinedButton(
                                        enabled = !saving.value,
                                        onClick = { saveHidden(mirror, null) },
                                    ) { Text(tr("dav.mirror_unhide")) }
                                }
                            }
                        },
                    )
                }
                if (calendars) CalendarSettingsEntry { row() } else row()
            }
        }
        // Non-manual rows are drawn directly. Manual rows get a nested disclosure, and only if at
        // least one exists.
        Rows(actionable.filterNot(DavMirror::manual))
        val manual = actionable.filter(DavMirror::manual)
        if (manual.isNotEmpty()) {
            SettingsDisclosure("dav.mirror_manual_books") { Rows(manual) }
        }
        // Errors from a save started by the unhide button appear here under the list.
        errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog looks the mirror up again in the latest list, so its targets are current. If the
    // mirror has vanished, it lists no targets and only cancel remains.
    pending.value?.let { mirror ->
        val current = mirrors.firstOrNull { it.key == mirror.key }
        // The confirmButton slot holds the cancel action. Choosing a target is the real
        // confirmation. Dismissal is ignored while a save runs.
        AlertDialog(
            onDismissRequest = { if (saving.value.not()) pending.value = null },
            confirmButton = { TextButton(
                onClick = { pending.value = null },
                enabled = !saving.value,
            ) { Text(tr("dav.mirror_cancel")) } },
            title = { Text(mirror.name) },
            text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr(if (calendars) "dav.confirm_calendar_mirror" else "dav.confirm_contact_mirror"))
                (current?.targets ?: emptyList()).forEach { target ->
                    Text(target.name)
                    SelectionContainer { Text(
                        target.url,
                        style = MaterialTheme.typography.bodySmall,
                    ) }
                    // Each target has its own confirm button, which saves that target as the
                    // hidden one. A successful save clears pending and closes the dialog.
                    TextButton(
                        enabled = !saving.value,
                        onClick = { saveHidden(mirror, target) },
                    ) { Text(tr("dav.confirm_mirror_yes")) }
                }
                // The dialog covers the list, so a failed save also reports its error here.
                errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            } },
        )
    }
}
