/*
 * Renders one button for each pending contact, calendar and team conflict in a hosted DAV status.
 * Once a conflict is picked, it shows a dialog that settles it for the local or DAV side or, for a
 * moved collection, copies or discards one side. A click stores the conflict in composition state,
 * and the flags computed from it on later recompositions decide which single dialog appears: the
 * copy dialog before the discard confirmation, and that before the main conflict dialog. Every
 * callback goes through a local run helper, which refuses to start while the caller is busy or an
 * earlier action runs, clears the selection on success and then awaits onRefresh. The dialog's
 * diff comes from a line filter over each side's raw vCard or iCalendar text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus
import kotlinx.coroutines.launch

// Lists the contact, calendar and team conflicts of a hosted DAV sync and shows the
// dialogs that resolve, copy or discard the selected one.
@Composable
internal fun HostedDavActorConflictControls(
    status: MorgaHostedDavStatus?,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)?,
) {
    // A null status or a missing list becomes an empty list, so no conflict buttons are drawn, and
    // with nothing selected the function only shows a pending error.
    val contactConflicts = status?.contacts.orEmpty()
    val calendarConflicts = status?.calendars.orEmpty()
    val teamConflicts = status?.teams.orEmpty()
    // This scope lives as long as the composable stays in composition, so actions started by run
    // are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    // Each branch below checks contact first, then calendar, then team, so a contact selection
    // wins if more than one is set.
    var selectedContact by remember { mutableStateOf<MorgaDavContactConflict?>(null) }
    var selectedCalendar by remember { mutableStateOf<MorgaDavCalendarConflict?>(null) }
    var selectedTeam by remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    // True while a launched action runs; together with busy it disables every button and stops the
    // dialogs from being dismissed.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // These two flags and copySource choose which dialog replaces the main conflict dialog;
    // confirmLocalDiscard wins over confirmDiscard when both are set.
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmLocalDiscard by remember { mutableStateOf(false) }
    // Null means no copy dialog; LOCAL or DAV opens it for that side's target.
    var copySource by remember { mutableStateOf<MorgaDavCopySource?>(null) }
    // Set only after a finished copy and cleared whenever another conflict button is clicked.
    var notice by remember { mutableStateOf<String?>(null) }
    // Read at composition time, so run and the click handlers use the value from the latest
    // recomposition.
    val actionBlocked = busy || working

    // If the action throws, the selection stays set and the open dialog shows the message from
    // safeUiError. A throw from onRefresh comes after the selection was cleared, so that message
    // appears under the list instead. Clearing the selection before awaiting onRefresh closes the
    // dialog while the refresh still runs. resetDialogs also closes the copy and discard dialogs,
    // and finally resets working on every path.
    fun run(resetDialogs: Boolean = false, action: suspend () -> Unit) {
        if (actionBlocked) return
        scope.launch {
            working = true
            error = null
            try {
                action()
                selectedContact = null
                selectedCalendar = null
                selectedTeam = null
                if (resetDialogs) {
                    confirmDiscard = false
                    confirmLocalDiscard = false
                    copySource = null
                }
                onRefresh()
            } catch (exception: Exception) {
                error = exception.safeUiError()
            } finally {
                working = false
            }
        }
    }

    // The selection stays set, so closing a confirmation returns to the main conflict dialog
    // rather than to the list.
    fun cancelConfirmation() {
        confirmDiscard = false
        confirmLocalDiscard = false
    }

    // Each button selects its conflict and clears old error and notice text; the dialog for it is
    // composed further down in this same function.
    contactConflicts.forEach { conflict ->
        TextButton(
            onClick = {
                selectedContact = conflict
                error = null
                notice = null
            },
            enabled = !actionBlocked,
        ) {
            // The label falls back from the local display name to the remote one and then to the
            // uri, so a conflict with one side missing still gets a name.
            Text(
                text = tr(
                    "hosted_dav.contact_conflict_button",
                    "name" to (conflict.local?.displayName ?: conflict.remote?.displayName ?: conflict.uri),
                    "group" to tr("hosted_dav.collection_contacts"),
                ),
            )
        }
    }
    calendarConflicts.forEach { conflict ->
        TextButton(
            onClick = {
                selectedCalendar = conflict
                error = null
                notice = null
            },
            enabled = !actionBlocked,
        ) {
            Text(
                text = tr(
                    "hosted_dav.calendar_conflict_button",
                    "name" to hostedDavCalendarTitle(conflict),
                    "group" to tr("hosted_dav.collection_events"),
                ),
            )
        }
    }
    teamConflicts.forEach { conflict ->
        TextButton(
            onClick = {
                selectedTeam = conflict
                error = null
                notice = null
            },
            enabled = !actionBlocked,
        ) {
            // The title helper gets the local side, or the remote one if local is null, together
            // with the conflict's interpretation time zone and uri.
            Text(
                text = tr(
                    "hosted_dav.team_conflict_button",
                    "name" to hostedDavCalendarTitle(conflict.local ?: conflict.remote, conflict.interpretationTimeZone, conflict.uri),
                    "group" to tr("hosted_dav.collection_teams"),
                ),
            )
        }
    }
    // Drawn whatever the selection is, so a copy's success message stays visible after run has
    // cleared the selection.
    notice?.let { Text(it) }
    // Ids of collections whose sync failed; any selected conflict from one of them counts as stale
    // further down.
    val failedCollectionIds = status?.failedCollections.orEmpty()
    if (failedCollectionIds.isNotEmpty()) {
        Text(tr("hosted_dav.sync_failed"), color = MaterialTheme.colorScheme.error)
        // Retry is offered only with no conflict selected. Because it goes through run, it is
        // blocked while busy, and a failure lands in error.
        if (selectedContact == null && selectedCalendar == null && selectedTeam == null) {
            TextButton(
                enabled = !actionBlocked,
                onClick = {
                    run {
                        // The action is onRefresh itself, and run calls onRefresh once more after
                        // it returns.
                        onRefresh()
                    }
                },
            ) { Text(tr("hosted_dav.sync_retry")) }
        }
    }
    // With nothing selected, only the error is shown and no dialog is composed; returning here
    // also skips the flag computations below.
    if (selectedContact == null && selectedCalendar == null && selectedTeam == null) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        return
    }

    // The selection is current while it is still listed and its collection synced.
    val conflictSelectionCurrent = selectedContact?.let { conflict ->
        conflict in contactConflicts &&
            conflict.collectionId !in failedCollectionIds
    } ?: selectedCalendar?.let { conflict ->
        conflict in calendarConflicts &&
            conflict.collectionId !in failedCollectionIds
    } ?: selectedTeam?.let { conflict ->
        conflict in teamConflicts &&
            conflict.collectionId !in failedCollectionIds
    } ?: false
    // A uid collision only adds a warning and changes the keep-local label; the buttons act as
    // they do for an ordinary conflict.
    val collisionSelected = selectedContact?.reason == "uid_collision" ||
        selectedCalendar?.reason == "uid_collision" ||
        selectedTeam?.reason == "uid_collision"
    // Team conflicts are not checked here, so a selected team conflict never takes the move
    // branches.
    val collectionMoveSelected = selectedContact?.reason == "collection_moved" ||
        selectedCalendar?.reason == "collection_moved"
    // Needs both the conflict's permission flag and a callback for its kind; for example, a moved
    // contact with canDiscardDav true but onDiscardContact null gives false.
    val canExplicitlyDiscardMoved = collectionMoveSelected &&
        ((selectedContact?.canDiscardDav == true && onDiscardContact != null) ||
            (selectedCalendar?.canDiscardDav == true && onDiscardCalendar != null))
    // For calendars the permission is a non-empty discardLocalIds list rather than a flag.
    val canExplicitlyDiscardLocal = collectionMoveSelected &&
        ((selectedContact?.canDiscardLocal == true && onDiscardLocalContact != null) ||
            (selectedCalendar?.discardLocalIds?.isNotEmpty() == true && onDiscardLocalCalendar != null))
    // Copy targets exist only for moves and only when a copy callback for the selected kind is
    // given; the contact's target is tried before the calendar's.
    val localCopyTarget = if (!collectionMoveSelected) null else
        selectedContact?.localCopyTarget?.takeIf { onCopyContact != null }
            ?: selectedCalendar?.localCopyTarget?.takeIf { onCopyCalendar != null }
    val davCopyTarget = if (!collectionMoveSelected) null else
        selectedContact?.davCopyTarget?.takeIf { onCopyContact != null }
            ?: selectedCalendar?.davCopyTarget?.takeIf { onCopyCalendar != null }

    // Once a source is chosen, this dialog replaces the others, and its target is the one matching
    // that source, so LOCAL uses localCopyTarget and DAV uses davCopyTarget.
    copySource?.let { source ->
        val target = if (source == MorgaDavCopySource.LOCAL) {
            localCopyTarget
        } else {
            davCopyTarget
        }
        // Built during composition from the current target, so the notice still names it after run
        // has cleared the selection.
        val done = tr("hosted_dav.copy_done", "name" to (target ?: ""))
        AlertDialog(
            onDismissRequest = { if (!actionBlocked) copySource = null },
            title = { Text(tr("hosted_dav.copy_conflict_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("hosted_dav.copy_conflict_body", "name" to (target ?: "")))
                    // conflictSelectionCurrent checks only the first non-null selection, because
                    // each let yields a non-null Boolean that ends the elvis chain. While it is
                    // false, this warning shows and the confirm button stays disabled.
                    if (!conflictSelectionCurrent) {
                        Text(
                            tr("hosted_dav.copy_selection_stale"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Shows a failure from run while the dialog stays open for another try.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !actionBlocked && conflictSelectionCurrent &&
                        target != null,
                    onClick = {
                        run(resetDialogs = true) {
                            // A contact is copied if selected, otherwise the calendar.
                            // checkNotNull throws IllegalStateException when the needed callback
                            // or calendar is missing, and run turns that into the shown error.
                            val contactConflict = selectedContact
                            if (contactConflict != null) {
                                checkNotNull(onCopyContact) {
                                    "Contact copy action is unavailable."
                                }.invoke(contactConflict, source)
                            } else {
                                checkNotNull(onCopyCalendar) {
                                    "Calendar copy action is unavailable."
                                }.invoke(checkNotNull(selectedCalendar), source)
                            }
                            // Set only after the copy returned, so a failed copy leaves no notice;
                            // run then closes the dialogs and leaves this text under the list.
                            notice = done
                        }
                    },
                ) { Text(tr("hosted_dav.copy_confirm")) }
            },
            dismissButton = {
                TextButton(enabled = !actionBlocked, onClick = { copySource = null }) { Text(tr("editor.cancel")) }
            },
        )
        // Returning keeps the discard and main dialogs from being composed at the same time.
        return
    }

    // Whenever confirmLocalDiscard is set, the title, body, action and label all use the local
    // texts, even if confirmDiscard is also set.
    if (confirmDiscard || confirmLocalDiscard) {
        AlertDialog(
            onDismissRequest = { if (!actionBlocked) cancelConfirmation() },
            title = {
                Text(
                    tr(
                        if (confirmLocalDiscard) {
                            "hosted_dav.discard_local_title"
                        } else {
                            "hosted_dav.discard_dav_title"
                        },
                    ),
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(
                            if (confirmLocalDiscard) {
                                "hosted_dav.discard_local_body"
                            } else {
                                "hosted_dav.discard_dav_body"
                            },
                        ),
                    )
                    if (!conflictSelectionCurrent) {
                        Text(
                            tr("hosted_dav.copy_selection_stale"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        run(resetDialogs = true) {
                            val contactConflict = selectedContact
                            val calendarConflict = selectedCalendar
                            // The button is enabled only under the matching canExplicitly flag,
                            // which requires a contact or calendar move, so one of the two
                            // branches of each when applies.
                            if (confirmLocalDiscard) {
                                when {
                                    contactConflict != null ->
                                        checkNotNull(onDiscardLocalContact) {
                                            "Local contact discard is unavailable."
                                        }.invoke(contactConflict)
                                    calendarConflict != null ->
                                        checkNotNull(onDiscardLocalCalendar) {
                                            "Local calendar discard is unavailable."
                                        }.invoke(calendarConflict)
                                }
                            } else {
                                when {
                                    contactConflict != null ->
                                        checkNotNull(onDiscardContact) {
                                            "DAV contact discard is unavailable."
                                        }.invoke(contactConflict)
                                    calendarConflict != null ->
                                        checkNotNull(onDiscardCalendar) {
                                            "DAV calendar discard is unavailable."
                                        }.invoke(calendarConflict)
                                }
                            }
                        }
                    },
                    enabled = !actionBlocked &&
                        conflictSelectionCurrent &&
                        if (confirmLocalDiscard) {
                            canExplicitlyDiscardLocal
                        } else {
                            canExplicitlyDiscardMoved
                        },
                ) {
                    Text(
                        tr(
                            if (confirmLocalDiscard) {
                                "hosted_dav.discard_local"
                            } else {
                                "hosted_dav.discard_dav"
                            },
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(enabled = !actionBlocked, onClick = { cancelConfirmation() }) { Text(tr("editor.cancel")) }
            },
        )
        return
    }

    // The column is capped at 520 dp and scrolls, so a long diff cannot push the buttons off
    // screen.
    val conflictDialogScroll = rememberScrollState()
    // Dismissing clears the whole selection, but only when no action is running.
    AlertDialog(
        onDismissRequest = {
            if (!actionBlocked) {
                selectedContact = null
                selectedCalendar = null
                selectedTeam = null
            }
        },
        title = { Text(tr("hosted_dav.conflict_title")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(conflictDialogScroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The reason is passed as it is into the translated body, with an empty string if
                // no selection has one.
                Text(
                    tr(
                        "hosted_dav.conflict_body",
                        "reason" to (
                            selectedContact?.reason
                                ?: selectedCalendar?.reason
                                ?: selectedTeam?.reason
                                ?: ""
                            ),
                    ),
                )
                if (!conflictSelectionCurrent) {
                    Text(
                        tr("hosted_dav.copy_selection_stale"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The diff is drawn for the first non-null of contact, calendar and team, the same
                // order the actions use.
                HostedDavConflictDiff(selectedContact, selectedCalendar, selectedTeam)
                if (collisionSelected) {
                    Text(
                        tr("hosted_dav.uid_collision_body"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (collectionMoveSelected) {
                    Text(
                        tr("hosted_dav.collection_move_body"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End)) {
                // Outside a move this takes the DAV side. In a move it never calls a callback: it
                // opens the local discard confirmation, otherwise the DAV one, otherwise it just
                // clears the selection.
                TextButton(
                    enabled = !actionBlocked && conflictSelectionCurrent,
                    onClick = {
                        if (collectionMoveSelected) {
                            if (canExplicitlyDiscardLocal) {
                                confirmLocalDiscard = true
                                return@TextButton
                            }
                            if (canExplicitlyDiscardMoved) {
                                confirmDiscard = true
                                return@TextButton
                            }
                            selectedContact = null
                            selectedCalendar = null
                            selectedTeam = null
                            return@TextButton
                        }
                        run {
                            val contactConflict = selectedContact
                            val calendarConflict = selectedCalendar
                            val teamConflict = selectedTeam
                            // Teams use the same REMOTE resolution as contacts and calendars
                            // here.
                            when {
                                // Contact, calendar and team are tried in that order; a team
                                // conflict goes to the optional onTeam callback.
                                contactConflict != null ->
                                    onContact(
                                        contactConflict,
                                        MorgaDavConflictResolution.REMOTE,
                                    )
                                calendarConflict != null ->
                                    onCalendar(
                                        calendarConflict,
                                        MorgaDavConflictResolution.REMOTE,
                                    )
                                teamConflict != null ->
                                    onTeam?.invoke(
                                        teamConflict,
                                        MorgaDavConflictResolution.REMOTE,
                                    )
                            }
                        }
                    },
                ) {
                    Text(
                        if (collectionMoveSelected) {
                            tr("editor.cancel")
                        } else {
                            tr("hosted_dav.take_dav")
                        },
                    )
                }
                // For a move this only opens the DAV discard confirmation, when that is allowed.
                // Outside a move it is not offered: the engines settle a conflict for one side
                // (LOCAL or REMOTE) and merge nothing.
                if (collectionMoveSelected) {
                    TextButton(
                        enabled = !actionBlocked && conflictSelectionCurrent,
                        onClick = { if (canExplicitlyDiscardMoved) confirmDiscard = true },
                    ) { Text(tr("hosted_dav.discard_dav")) }
                }
                // In a move this is enabled when any copy or discard path exists. Outside a move
                // it needs canKeepLocal on a selected contact or calendar, and a team conflict is
                // not checked. For example, a calendar conflict with canKeepLocal false disables
                // it.
                TextButton(
                    enabled = !actionBlocked &&
                        conflictSelectionCurrent &&
                        if (collectionMoveSelected) {
                            localCopyTarget != null ||
                                davCopyTarget != null ||
                                canExplicitlyDiscardLocal ||
                                canExplicitlyDiscardMoved
                        } else {
                            (selectedContact == null || selectedContact?.canKeepLocal == true) &&
                                (selectedCalendar == null || selectedCalendar?.canKeepLocal == true)
                        },
                    onClick = {
                        if (collectionMoveSelected) {
                            // Order of preference in a move: local copy, DAV copy, local discard,
                            // DAV discard, then just closing. For example, with only davCopyTarget
                            // set, the copy dialog opens with source DAV.
                            if (localCopyTarget != null) {
                                copySource = MorgaDavCopySource.LOCAL
                            } else if (davCopyTarget != null) {
                                copySource = MorgaDavCopySource.DAV
                            } else if (canExplicitlyDiscardLocal) {
                                confirmLocalDiscard = true
                            } else if (canExplicitlyDiscardMoved) {
                                confirmDiscard = true
                            } else {
                                selectedContact = null
                                selectedCalendar = null
                                selectedTeam = null
                            }
                            return@TextButton
                        }
                        run {
                            // The same dispatch as the DAV button, resolving with LOCAL instead of
                            // REMOTE.
                            val contactConflict = selectedContact
                            val calendarConflict = selectedCalendar
                            val teamConflict = selectedTeam
                            when {
                                contactConflict != null ->
                                    onContact(
                                        contactConflict,
                                        MorgaDavConflictResolution.LOCAL,
                                    )
                                calendarConflict != null ->
                                    onCalendar(
                                        calendarConflict,
                                        MorgaDavConflictResolution.LOCAL,
                                    )
                                teamConflict != null ->
                                    onTeam?.invoke(
                                        teamConflict,
                                        MorgaDavConflictResolution.LOCAL,
                                    )
                            }
                        }
                    },
                ) {
                    // Copy labels come first, in the same order as the click branches; a move with
                    // no copy target gets the manual-copy label, and collisions get their own
                    // keep-local text.
                    Text(
                        when {
                            localCopyTarget != null -> tr("hosted_dav.copy_local")
                            davCopyTarget != null -> tr("hosted_dav.copy_dav")
                            collisionSelected -> tr("hosted_dav.uid_collision_keep_local")
                            collectionMoveSelected -> tr("hosted_dav.copy_manual")
                            else -> tr("hosted_dav.keep_local")
                        },
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                enabled = !actionBlocked,
                onClick = {
                    selectedContact = null
                    selectedCalendar = null
                    selectedTeam = null
                },
            ) { Text(tr("editor.cancel")) }
        },
    )
}

/**
 * Contact takes precedence over calendar, then team, matching the order used for the selection.
 * Each side is shown in its own block, as the text DAV clients read (vCard or iCalendar).
 */
@Composable
private fun HostedDavConflictDiff(
    contact: MorgaDavContactConflict?,
    calendar: MorgaDavCalendarConflict?,
    team: MorgaDavTeamConflict?,
) {
    // Contacts use their raw text, while calendar and team sides are used as they are; with no
    // conflict at all, nothing is drawn.
    val (local, dav) = when {
        contact != null -> contact.local?.raw to contact.remote?.raw
        calendar != null -> calendar.local to calendar.remote
        team != null -> team.local to team.remote
        else -> return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each block gets only its own side, with the other left at its empty default, so this
        // block lists every filtered local line and the next one every filtered DAV line.
        HostedDavDiffBlock(tr("hosted_dav.conflict_local"), local = local.orEmpty())
        HostedDavDiffBlock(tr("hosted_dav.conflict_dav"), dav = dav.orEmpty())
    }
}

/**
 * Draws one titled, tinted card of rows, or a no-changes line when filtering leaves nothing, as
 * for a missing side or one holding only blank, BEGIN and END lines.
 */
@Composable
private fun HostedDavDiffBlock(
    title: String,
    local: String = "",
    dav: String = "",
) {
    // A missing side is an empty string, so every line of the other side is listed as a row.
    val rows = rowsForText(local, dav)
    Column(
        modifier = Modifier.clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = MaterialTheme.typography.labelMedium)
        if (rows.isEmpty()) {
            Text(
                tr("hosted_dav.diff_no_changes"),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            rows.forEach { row ->
                Text(row, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Pairs a row's prefix with its line until rowsForText formats the two into one string.
 */
private data class HostedDavDiffRow(val kind: String, val text: String)

/**
 * Returns the lines found on only one side: local-only lines first with the LOCAL + prefix, then
 * remote-only lines with DAV -.
 */
private fun rowsForText(local: String, remote: String): List<String> {
    /**
     * Trimming before comparing means indentation and trailing spaces never count as changes, and
     * the BEGIN and END wrapper lines are dropped entirely.
     */
    val localLines = local.lines()
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("BEGIN:") && !it.startsWith("END:") }
    val remoteLines = remote.lines()
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("BEGIN:") && !it.startsWith("END:") }
    val rows = buildList {
        // minus with a set removes every copy of a shared line, keeps repeats of unshared ones and
        // keeps input order. For example, local SUMMARY:Lunch against remote SUMMARY:Dinner gives
        // LOCAL + SUMMARY:Lunch, then DAV - SUMMARY:Dinner.
        localLines.minus(remoteLines.toSet()).forEach { add(HostedDavDiffRow("LOCAL +", it)) }
        remoteLines.minus(localLines.toSet()).forEach { add(HostedDavDiffRow("DAV -", it)) }
    }
    /**
     * At most 40 rows are kept, local ones first, so a long local side can crowd out all DAV rows.
     * Each text then loses every QUOTED-PRINTABLE substring and any leading or trailing colons,
     * semicolons and commas, and is cut to 140 characters. For example, X;QUOTED-PRINTABLE:
     * becomes X;: and then X.
     */
    return rows.take(40).map { row ->
        val text = row.text.replace("QUOTED-PRINTABLE", "").trim(':', ';', ',')
        "${row.kind} ${text.take(140)}"
    }
}
