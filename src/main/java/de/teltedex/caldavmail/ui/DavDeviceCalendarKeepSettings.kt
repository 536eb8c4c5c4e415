/*
 * Renders the settings section where a device calendar binding keeps chosen events and manages
 * earlier keep requests. A review button runs DavDeviceCalendarKeepReview and stores its result in
 * remembered state, which opens a list dialog. Picking a choice there opens
 * DavDeviceCalendarKeepDialog, whose confirm calls the choice's own confirm. Each existing request
 * gets a row whose buttons come from davDeviceKeepActions. Every action goes through
 * runKeepAction, which checks permission first and writes errors into one failure state shared by
 * all dialogs; that state and the reader and review objects are remembered per binding.id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReviewResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionReview
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import java.util.concurrent.CancellationException

/**
 * Confirm and cancel use the same test, so they are always shown together. Because && binds
 * tighter than ||, an ACTIVE binding passes on its own; any other phase also needs a non-null
 * calendarConnectionReview and presence metadata. In both cases the request must be PREPARED or
 * NOT_APPLIED. For example, a STOPPING binding with a review but no presence metadata gets neither
 * button.
 */
internal fun davDeviceKeepActions(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
): DavDeviceKeepActions {
    // A null nativeStep makes the second comparison false, so only the request's own state counts
    // then. Observe can be true together with confirm when the native step is DISPATCHING while
    // the request is still PREPARED or NOT_APPLIED.
    val dispatching = request.state == DavDeviceOperationState.DISPATCHING ||
        request.nativeStep?.state == DavDeviceOperationState.DISPATCHING
    return DavDeviceKeepActions(
        confirm = (binding.phase == DavDevicePhase.ACTIVE ||
            calendarConnectionReview(
                binding,
            ) != null && request.snapshot.hasPresenceMetadata) &&
            request.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED),
        observe = dispatching,
        cancel = (binding.phase == DavDevicePhase.ACTIVE ||
            calendarConnectionReview(
                binding,
            ) != null && request.snapshot.hasPresenceMetadata) &&
            request.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED),
    )
}

/**
 * Wraps a block in the suspend lambda that onAction receives, so nothing here runs until onAction
 * invokes it. If permission is refused, the block is skipped, and the permission key is both
 * stored and passed to onProblems.
 */
private fun runKeepAction(
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
    failure: MutableState<String?>,
    block: suspend () -> Unit,
) {
    onAction {
        // Clears the error from any earlier attempt before this one starts, because every dialog
        // reads the same failure state.
        failure.value = null
        try {
            if (!onPermission()) {
                failure.value = "dav_device.permission"
                // Reads back the key assigned on the line above.
                onProblems(listOf(failure.value!!))
                return@onAction
            }
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Other errors get a display label and are rethrown, so the caller of onAction still
            // sees the failure.
            failure.value = davDeviceDirectionFailureLabel(error)
            throw error
        }
    }
}

/**
 * Shows nothing unless the binding is ACTIVE or STOPPING. The busy flag disables every button and
 * blocks dismissing any dialog, so the dialogs stay open while an action runs.
 */
@Composable
fun DavDeviceCalendarKeepSettings(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: Boolean,
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
) {
    if (binding.phase !in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING)) return
    // Keyed only on binding.id, so a new bindings, device or originals argument with the same id
    // does not rebuild the reader or the review.
    val source =
        remember(binding.id) { DavDeviceCalendarSourceReader(bindings, device) }
    val review =
        remember(binding.id) { DavDeviceCalendarKeepReview(bindings, device, source, originals) }
    // A non-null value shows the review dialog. Clearing it back to null hides the dialog.
    val comparison = remember(binding.id) { mutableStateOf<DavDeviceCalendarKeepReviewResult?>(null) }
    val selectedChoice = remember(binding.id) { mutableStateOf<DavDeviceCalendarKeepChoice?>(null) }
    val cancellingRequest = remember(binding.id) { mutableStateOf<DavDeviceCalendarKeptRequest?>(null) }
    val failure = remember(binding.id) { mutableStateOf<String?>(null) }

    // Only ACTIVE bindings can start a new review. A STOPPING binding still lists its existing
    // requests below.
    if (binding.phase == DavDevicePhase.ACTIVE) {
        TextButton(
            enabled = !busy,
            onClick = {
                runKeepAction(onAction, onPermission, onProblems, failure) {
                    // Passes the binding generation along with the id, so the review runs against
                    // that generation of the binding.
                    comparison.value = review.review(binding.id, binding.generation)
                }
            },
        ) { Text(tr("dav_device.retain_action")) }
    }
    // Keying each row by request.id ties the row's composition to its request when the list
    // changes order or size.
    binding.calendarKeeps.forEach { request ->
        key(request.id) {
            DavDeviceCalendarKeepRequestControls(
                binding = binding,
                request = request,
                busy = busy,
                onConfirm = {
                    runKeepAction(onAction, onPermission, onProblems, failure) {
                        confirmKeptRequest(bindings, device, source, originals, binding, request)
                    }
                },
                onObserve = {
                    runKeepAction(onAction, onPermission, onProblems, failure) {
                        recoverDavDeviceCalendarKeptProblems(bindings, device, source, originals, binding, onProblems)
                    }
                },
                onCancel = {
                    cancellingRequest.value = request
                },
            )
        }
    }
    // Copies the state into a local so the null check below smart-casts it.
    val reviewResult = comparison.value
    if (reviewResult != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) comparison.value = null },
            title = { Text(tr("dav_device.retain_action")) },
            text = {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(tr("dav_device.retain_help"))
                    // An empty result still shows its problems below the no-events message.
                    if (reviewResult.choices.isEmpty()) {
                        Text(tr("dav_device.retain_none"))
                    }
                    // One click closes the review dialog and opens the keep dialog, so the two are
                    // never shown at the same time.
                    reviewResult.choices.forEach { choice ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                comparison.value = null
                                selectedChoice.value = choice
                            },
                        ) {
                            // Uses the first local frame's title. If there are no local frames, or
                            // the title is missing or blank, it falls back to the generic event
                            // label.
                            Text(
                                choice.local.firstOrNull()?.values?.get(
                                    "title",
                                )?.takeIf { it.isNotBlank() }
                                    ?: tr("dav_device.retain_event"),
                            )
                        }
                    }
                    // Lists problems from the review in the error colour, each through the problem
                    // label mapping.
                    reviewResult.problems.forEach { problem ->
                        Text(
                            tr(davDeviceCalendarProblemLabel(problem.reasonKey)),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { comparison.value = null },
                ) { Text(tr("dav_device.action_close")) }
            },
        )
    }
    // A non-null selected choice shows the detailed keep dialog.
    val choice = selectedChoice.value
    if (choice != null) {
        DavDeviceCalendarKeepDialog(
            choice = choice,
            busy = busy,
            failure = failure.value,
            onConfirm = {
                runKeepAction(onAction, onPermission, onProblems, failure) {
                    // The selection is cleared only after confirm returns. If confirm throws,
                    // runKeepAction stores the failure label and the dialog stays open to show it.
                    choice.confirm()
                    selectedChoice.value = null
                }
            },
            onDismiss = { if (!busy) selectedChoice.value = null },
        )
    }
    // Holds the request that is waiting for cancel confirmation. A null value hides this dialog.
    cancellingRequest.value?.let { request ->
        AlertDialog(
            onDismissRequest = { if (!busy) cancellingRequest.value = null },
            title = { Text(tr("dav_device.retain_cancel_action")) },
            text = {
                Column {
                    Text(tr("dav_device.retain_cancel_help"))
                    // Shows the shared failure, including one left over from a permission refusal
                    // or a failed cancel.
                    failure.value?.let {
                        Text(tr(it), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        runKeepAction(
                            onAction,
                            onPermission,
                            onProblems,
                            failure,
                        ) {
                            // The cancellingRequest state itself is passed to this call. No code
                            // here clears it after success.
                            cancelDavDeviceCalendarKeptRequest(
                                bindings,
                                device,
                                originals,
                                binding,
                                request,
                                cancellingRequest,
                            )
                        }
                    },
                ) { Text(tr("dav_device.retain_cancel_confirm")) }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        cancellingRequest.value = null
                    },
                ) { Text(tr("dav_device.action_cancel")) }
            },
        )
    }
}

@Composable
fun DavDeviceCalendarKeepRequestControls(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    busy: Boolean,
    onConfirm: () -> Unit,
    onObserve: () -> Unit,
    onCancel: () -> Unit,
) {
    // Recomputed on each composition from the binding's and request's current states.
    val actions = davDeviceKeepActions(binding, request)
    // Decodes the first entry of localFrames in the map's iteration order. An empty map or a blank
    // title gives the generic event label.
    val title =
        request.snapshot.localFrames.values.firstOrNull()?.let { decodeDavCalendarKeptFrame(it).values }
            ?.get("title")
            ?.takeIf { it.isNotBlank() }
            ?: tr("dav_device.retain_event")
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(
            tr(
                when {
                    actions.observe -> "dav_device.unknown"
                    request.state == DavDeviceOperationState.CONFIRMED -> "dav_device.retain_confirmed"
                    else -> "dav_device.retain_pending"
                },
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank errorKey means no error line is shown.
        if (request.errorKey.isNotBlank()) {
            Text(
                tr(davDeviceCalendarProblemLabel(request.errorKey)),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (actions.confirm) {
            TextButton(
                enabled = !busy,
                onClick = onConfirm,
            ) { Text(tr("dav_device.retain_confirm_action")) }
        }
        if (actions.observe) {
            TextButton(
                enabled = !busy,
                onClick = onObserve,
            ) { Text(tr("dav_device.retain_observe_action")) }
        }
        if (actions.cancel) {
            TextButton(
                enabled = !busy,
                onClick = onCancel,
            ) { Text(tr("dav_device.retain_cancel_action")) }
        }
    }
}

/**
 * The default keys give the retain-apply wording. Other wording can be passed in for title, help,
 * confirm and remote label, and a null scopeKey hides the scope note. The extraActions slot is
 * placed after the frame sections and before the failure text.
 */
@Composable
fun DavDeviceCalendarKeepDialog(
    choice: DavDeviceCalendarKeepChoice,
    busy: Boolean,
    failure: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    extraActions: @Composable ColumnScope.() -> Unit = {},
    helpKey: String = "dav_device.retain_help",
    confirmKey: String = "dav_device.retain_apply",
    titleKey: String = "dav_device.retain_apply",
    remoteLabelKey: String = "dav_device.retain_remote",
    scopeKey: String? = "dav_device.retain_scope",
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr(titleKey)) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr(helpKey))
                // Builds two sections, local then remote. In each, present frames come first,
                // tagged false, then absent frames, tagged true.
                listOf(
                    Triple(
                        "dav_device.retain_local",
                        choice.local,
                        choice.missingLocal,
                    ),
                    Triple(remoteLabelKey, choice.remote, choice.missingRemote),
                ).forEach { (label, frames, absent) ->
                    Text(tr(label), style = MaterialTheme.typography.titleSmall)
                    (frames.map { it to false } + absent.map { it to true }).forEach { (frame, missing) ->
                        val values = frame.values
                        Text(values["title"]?.takeIf { it.isNotBlank() } ?: tr("dav_device.retain_event"))
                        // An absent frame shows the absent note, even if its deleted value is "1".
                        if (missing || values["deleted"] == "1") {
                            Text(
                                tr(if (missing) "dav_device.retain_absent" else "dav_device.retain_deleted"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // dtstart and dtend are read as epoch milliseconds, and a non-numeric
                        // value skips that line. All-day events pass "UTC" and show the date only;
                        // other events also get the time. For example, allDay "1" with dtstart "0"
                        // prints only the date of epoch zero.
                        listOf("dtstart" to "calendar.start_date", "dtend" to "calendar.end_date").forEach { (key, labelKey) ->
                            values[key]?.toLongOrNull()?.let { millis ->
                                val allDay = values["allDay"] == "1"
                                Text(
                                    tr(labelKey) + ": " + calendarInputDate(
                                        millis,
                                        if (allDay) "UTC" else "",
                                    ) + if (allDay) "" else " " + calendarInputTime(millis),
                                )
                            }
                        }
                        // The all-day marker is its own line, separate from the date lines above.
                        if (values["allDay"] == "1") Text(tr("calendar.all_day"))
                        values["eventLocation"]?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                tr("calendar.event_location") + ": " + it,
                            )
                        }
                        values["description"]?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                tr("calendar.event_description") + ": " + it,
                            )
                        }
                        // A non-blank rrule or rdate marks the event as a series. No recurrence
                        // details are shown.
                        if (!values["rrule"].isNullOrBlank() || !values["rdate"].isNullOrBlank()) {
                            Text(tr("dav_device.retain_series"))
                        }
                        // Each attendee line joins name and email, dropping missing or blank
                        // parts. distinct() collapses the two when the name equals the email. An
                        // attendee with both blank gives an empty line.
                        frame.attendees.forEach { attendee ->
                            Text(
                                listOfNotNull(
                                    attendee["attendeeName"],
                                    attendee["attendeeEmail"],
                                )
                                    .filter { it.isNotBlank() }
                                    .distinct()
                                    .joinToString(" · "),
                            )
                        }
                        // Shows only the number of reminders, passed as the count placeholder.
                        if (frame.reminders.isNotEmpty()) {
                            Text(
                                tr(
                                    "dav_device.retain_reminders",
                                    "count" to frame.reminders.size.toString(),
                                ),
                            )
                        }
                    }
                }
                // A null scopeKey leaves out the scope note.
                scopeKey?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                extraActions()
                // The failure is a translation key and is shown last, under the frames and the
                // extra actions.
                failure?.let {
                    Text(tr(it), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = onConfirm) {
                // Disabled while busy, so onConfirm cannot start a second action while one runs.
                Text(tr(confirmKey))
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                // Calls onDismiss directly, but the button is disabled while busy, which has the
                // same effect as the busy check in onDismissRequest.
                Text(tr("dav_device.action_cancel"))
            }
        },
    )
}
