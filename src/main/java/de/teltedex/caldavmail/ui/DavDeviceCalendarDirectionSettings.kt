/*
 * Shows the calendar direction controls for one device binding and leads a change of direction
 * through three steps: checking rights, reviewing a plan and applying it. The top composable keeps
 * the state for each binding and passes it to the button column and the dialog. That state covers
 * the editing flag, the allowed directions, the chosen target, the reviewed plan, the dialog
 * failure and a pending abort or rollback confirmation. Every suspend step goes through the
 * caller's onAction by way of a local wrapper that turns exceptions into failure labels. While a
 * switch is pending, the offered buttons come from davDeviceDirectionActions, which reads the
 * binding's configure-calendar operation for the current generation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceBindingChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPayload
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionReviewChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptChangesUnavailable
import de.teltedex.caldavmail.domain.DavDeviceCalendarProjectionUnsupported
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSyncResult
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionReview
import java.util.concurrent.CancellationException

/**
 * Renders nothing unless the binding is ACTIVE or SWITCHING and has no pending calendar connection
 * review. All remembered values are keyed by binding.id, so a new generation of the same binding
 * keeps the dialog state, and only a different binding id resets it.
 */
@Composable
fun DavDeviceCalendarDirectionSettings(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: Boolean,
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit
) {
    if (binding.phase !in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.SWITCHING) || binding.calendarConnectionReview() != null) {
        return
    }
    // The source reader and the controller are built once per binding id and shared by the check,
    // review, finish, confirm, resume and retry steps.
    val source = remember(binding.id) { DavDeviceCalendarSourceReader(bindings, device) }
    val controller = remember(binding.id) {
        DavDeviceCalendarDirectionController(bindings, device, source, originals)
    }
    var editing by remember(binding.id) { mutableStateOf(false) }
    var allowed by remember(binding.id) { mutableStateOf<Set<DavDeviceDirection>?>(null) }
    // Starts on the first direction that differs from the current one, because the dialog only
    // offers directions other than binding.direction.
    var target by remember(binding.id) { mutableStateOf(DavDeviceDirection.entries.first { it != binding.direction }) }
    var plan by remember(binding.id) { mutableStateOf<DavDeviceCalendarDirectionPlan?>(null) }
    var dialogFailure by remember(binding.id) { mutableStateOf<String?>(null) }
    var confirmation by remember(binding.id) { mutableStateOf<String?>(null) }

    // Runs the work through onAction and shows a failure label in the dialog when it fails.
    fun action(work: suspend () -> Unit) {
        // dialogFailure is cleared before each step, so a label from an earlier failure does not
        // linger after a new attempt.
        onAction {
            dialogFailure = null
            try {
                work()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Other errors are shown in the dialog as a label key and then rethrown, so
                // onAction still sees the failure.
                dialogFailure = davDeviceDirectionFailureLabel(error)
                throw error
            }
        }
    }

    // Opening the dialog clears allowed and plan first, so the radio buttons and the apply button
    // stay disabled until the rights check returns.
    val onCheck = {
        editing = true
        allowed = null
        plan = null
        action {
            // A denied permission leaves allowed null, which disables every choice without showing
            // the rights warning. Otherwise only the directions that the source identity for this
            // id and generation permits are kept.
            allowed = if (!onPermission()) null else DavDeviceDirection.entries.filter(source.identity(binding.id, binding.generation)::permits).toSet()
            // The current target is kept if it is still allowed. Otherwise the first allowed
            // direction other than the current one is used. If none is allowed, the first other
            // direction is used, but its radio button and the check button remain disabled.
            target = target.takeIf { it != binding.direction && it in allowed.orEmpty() }
                ?: DavDeviceDirection.entries.firstOrNull { it != binding.direction && it in allowed.orEmpty() }
                ?: DavDeviceDirection.entries.first { it != binding.direction }
        }
    }
    val onResume: () -> Unit = {
        action {
            resumeIfPermitted(onPermission, controller, binding, onProblems)
        }
    }
    val onRetry: () -> Unit = {
        action {
            DavDeviceCalendarDirectionSettingsRetry(onPermission, controller, binding, onProblems)()
        }
    }
    DavDeviceCalendarDirectionButtons(
        binding = binding,
        busy = busy,
        onChange = onCheck,
        onResume = onResume,
        onRetry = onRetry,
        onAbort = { confirmation = "abort" },
        onRollback = { confirmation = "rollback" }
    )
    // The dialog is shown only in ACTIVE, so it closes once a confirmed change has moved the
    // binding into SWITCHING.
    if (editing && binding.phase == DavDevicePhase.ACTIVE) {
        DavDeviceCalendarDirectionDialog(
            previous = binding.direction,
            target = target,
            allowed = allowed,
            busy = busy,
            plan = plan,
            failure = dialogFailure,
            onTarget = { target = it; plan = null; dialogFailure = null },
            onCheck = {
                plan = null
                action {
                    // Reads the stored binding again so the review uses its latest generation, and
                    // falls back to the composed binding when the store has no entry for this id.
                    val current = bindings.get(binding.id) ?: binding
                    plan = DavDeviceCalendarDirectionReview(bindings, device, source, originals).review(current.id, current.generation, target)
                }
            },
            onFinish = {
                plan = null
                action {
                    // finishPrevious returns a plan that replaces the rejected one, so the apply
                    // button can light up if that plan has an unchanged baseline.
                    plan = controller.finishPrevious(binding.id, binding.generation, target)
                }
            },
            onConfirm = {
                val checked = plan
                if (checked != null) {
                    plan = null
                    action {
                        // The plan is requested first, and then resumed with the id and generation
                        // that the request returned rather than the composed binding's values.
                        val result = controller.request(checked).let { controller.resume(it.id, it.generation) }
                        // The dialog closes only after request and resume both succeed. On failure
                        // it stays open and shows the failure label.
                        editing = false
                        davDeviceCalendarDirectionResult(onProblems, result)
                    }
                }
            },
            onDismiss = if (busy) {
                {}
            } else {
                { editing = false; plan = null; dialogFailure = null }
            }
        )
    }
    // kind is either "abort" or "rollback", and it picks the title, the help text and the button
    // label of this confirmation dialog.
    confirmation?.let { kind ->
        AlertDialog(
            onDismissRequest = if (busy) {
                {}
            } else {
                { confirmation = null }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = null
                        action {
                            // The confirmation is cleared before the request runs, so the dialog
                            // is gone while the work is busy.
                            runPermissionGatedRequest(onPermission, onProblems, kind, controller, binding)
                        }
                    },
                    enabled = !busy
                ) {
                    Text(tr(if (kind == "abort") "dav_device.direction_abort" else "dav_device.direction_rollback"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }, enabled = !busy) { Text(tr("dialog.cancel")) }
            },
            title = { Text(tr(if (kind == "abort") "dav_device.direction_abort" else "dav_device.direction_rollback")) },
            text = { Text(tr(if (kind == "abort") "dav_device.direction_abort_help" else "dav_device.direction_rollback_help")) }
        )
    }
}

/**
 * Turns a sync result into the label keys passed to onProblems. Known problems win; with none, an
 * incomplete result yields only "dav_device.pending", and a complete one yields an empty list.
 */
internal fun davDeviceCalendarDirectionResult(
    onProblems: (List<String>) -> Unit,
    value: DavDeviceCalendarSyncResult
) {
    // Each problem's reasonKey is mapped through davDeviceCalendarProblemLabel, and duplicates are
    // kept.
    val problems = value.problems.map { davDeviceCalendarProblemLabel(it.reasonKey) }
    onProblems(problems.ifEmpty { if (value.complete) emptyList() else listOf("dav_device.pending") })
}

/**
 * Shows the change button in ACTIVE. In SWITCHING it shows the queued from and to text plus
 * whichever resume, retry, abort and rollback buttons davDeviceDirectionActions allows, and
 * disables all of them while busy.
 */
@Composable
fun DavDeviceCalendarDirectionButtons(
    binding: DavDeviceBinding,
    busy: Boolean,
    onChange: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onAbort: () -> Unit,
    onRollback: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (binding.phase == DavDevicePhase.ACTIVE) {
            TextButton(onClick = onChange, enabled = !busy) {
                Text(tr("dav_device.direction_change"))
            }
        }
        if (binding.phase == DavDevicePhase.SWITCHING) {
            Text(
                tr(
                    "dav_device.direction_queued",
                    "from" to tr(davDeviceDirectionLabel(binding.direction)),
                    "to" to tr(davDeviceDirectionLabel(checkNotNull(binding.pendingDirection)))
                ),
                style = MaterialTheme.typography.bodySmall
            )
            val actions = davDeviceDirectionActions(binding)
            if (actions.resume) {
                TextButton(onClick = onResume, enabled = !busy) {
                    Text(
                        tr(
                            if (actions.unknown) {
                                "dav_device.direction_observe"
                            } else {
                                "dav_device.resume"
                            }
                        )
                    )
                }
            }
            if (actions.retry) {
                TextButton(onClick = onRetry, enabled = !busy) { Text(tr("dav_device.retry")) }
            }
            if (actions.abort) {
                TextButton(onClick = onAbort, enabled = !busy) { Text(tr("dav_device.direction_abort")) }
            }
            if (actions.rollback) {
                TextButton(onClick = onRollback, enabled = !busy) { Text(tr("dav_device.direction_rollback")) }
            }
            // When no action applies, the text explains that the switch is still pending.
            if (!actions.resume && !actions.retry && !actions.abort && !actions.rollback) {
                Text(tr("dav_device.pending"))
            }
        }
    }
}

/**
 * Maps a failed step to a label key: kept-change and unsupported-projection errors go through the
 * problem labels with their code, a changed review gives the stale label, and a changed binding or
 * source shares one label.
 */
fun davDeviceDirectionFailureLabel(error: Exception): String = when (error) {
    is DavDeviceCalendarKeptChangesUnavailable -> davDeviceCalendarProblemLabel(
        "device.calendar.kept.${error.code}"
    )
    is DavDeviceCalendarDirectionReviewChanged -> "dav_device.direction_stale"
    is DavDeviceBindingChanged,
    is DavDeviceCalendarSourceChanged -> "dav_device.source_changed"
    is DavDeviceCalendarProjectionUnsupported -> davDeviceCalendarProblemLabel(
        "device.calendar.${error.code}"
    )
    else -> "dav_device.failure"
}

/**
 * Derives the buttons for a pending switch from the single CONFIGURE_CALENDAR operation of the
 * current generation. Zero matching operations, or more than one, give the default actions.
 */
fun davDeviceDirectionActions(binding: DavDeviceBinding): DavDeviceDirectionActions {
    if (binding.phase != DavDevicePhase.SWITCHING) {
        return DavDeviceDirectionActions()
    }
    val operation = binding.operations.singleOrNull {
        it.generation == binding.generation && it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    } ?: return DavDeviceDirectionActions()
    // A payload that cannot be decoded becomes null, which turns off abort and rollback but leaves
    // resume and retry to the operation state.
    val payload = runCatching { DavDeviceCalendarDirectionPayload.decode(operation.payloadReference) }.getOrNull()
    // Only an original request, whose rollbackOf is empty rather than absent, can be aborted or
    // rolled back. A rollback operation itself offers neither.
    val original = payload?.rollbackOf?.isEmpty() == true
    // Example: a DISPATCHING original with a non-blank principalUrl yields resume, rollback and
    // unknown, but not abort. A PREPARED original yields resume and abort. A NOT_APPLIED operation
    // yields retry, plus abort if it is original.
    return DavDeviceDirectionActions(
        resume = operation.state in setOf(
            DavDeviceOperationState.PREPARED,
            DavDeviceOperationState.DISPATCHING,
            DavDeviceOperationState.CONFIRMED
        ),
        retry = operation.state == DavDeviceOperationState.NOT_APPLIED,
        abort = original && operation.state in setOf(
            DavDeviceOperationState.PREPARED,
            DavDeviceOperationState.NOT_APPLIED
        ),
        rollback = original && payload?.principalUrl?.isNotBlank() == true && operation.state in setOf(
            DavDeviceOperationState.DISPATCHING,
            DavDeviceOperationState.CONFIRMED
        ),
        unknown = operation.state == DavDeviceOperationState.DISPATCHING
    )
}

@Composable
fun DavDeviceCalendarDirectionDialog(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?,
    failure: String?,
    onTarget: (DavDeviceDirection) -> Unit,
    onCheck: () -> Unit,
    onFinish: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // While busy, tapping outside and the cancel button both do nothing, so a running step cannot
    // be hidden.
    AlertDialog(
        onDismissRequest = if (busy) {
            {}
        } else {
            onDismiss
        },
        confirmButton = {
            TextButton(onConfirm, enabled = davDeviceDirectionCanApply(
                previous,
                target,
                allowed,
                busy,
                plan
            )) {
                Text(tr("dav_device.direction_apply"))
            }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !busy) { Text(tr("dialog.cancel")) }
        },
        title = { Text(tr("dav_device.direction")) },
        text = {
            DavDeviceCalendarDirectionContent(
                previous = previous,
                target = target,
                allowed = allowed,
                busy = busy,
                plan = plan,
                failure = failure,
                onTarget = onTarget,
                onCheck = onCheck,
                onFinish = onFinish
            )
        }
    )
}

/**
 * Lists every direction except the current one, then the rights check button, the plan outcome,
 * any failure and a progress bar while busy.
 */
@Composable
fun DavDeviceCalendarDirectionContent(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?,
    failure: String?,
    onTarget: (DavDeviceDirection) -> Unit,
    onCheck: () -> Unit,
    onFinish: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("dav_device.direction_help"))
        DavDeviceDirection.entries.filter { it != previous }.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = item == target,
                    onClick = { onTarget(item) },
                    enabled = !busy && item in allowed.orEmpty()
                )
                Text(tr(davDeviceDirectionLabel(item)), modifier = Modifier.weight(1f))
            }
        }
        // The rights warning needs a non-null allowed with no direction other than previous. A
        // null allowed, from a denied permission, shows no warning.
        if (!busy && allowed?.none { it != previous } == true) {
            Text(tr("dav_device.rights"), color = MaterialTheme.colorScheme.error)
        }
        // Checking needs the target to be allowed, so the fallback target picked after an empty
        // rights check cannot be reviewed.
        TextButton(onClick = onCheck, enabled = !busy && target in allowed.orEmpty()) {
            Text(tr("dav_device.direction_check"))
        }
        // A plan with an unchanged baseline is ready to apply. Any other plan lists its distinct
        // problem labels and may offer finishing.
        if (plan?.unchangedBaseline == true) {
            Text(tr("dav_device.direction_ready"))
        } else if (plan != null) {
            val labels = plan.problems.map { davDeviceCalendarProblemLabel(it.reasonKey) }.distinct()
            labels.forEach { Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (davDeviceDirectionCanFinish(plan)) {
                Text(tr("dav_device.direction_finish_help"), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onFinish, enabled = !busy) {
                    Text(tr("dav_device.direction_finish"))
                }
            }
        }
        // failure is a label key, and it is translated here.
        failure?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Offer finishing only when the rejected state is ordinary local work, not missing access or configuration. */
fun davDeviceDirectionCanFinish(plan: DavDeviceCalendarDirectionPlan?): Boolean {
    // The prefix is stripped with substringAfter, so a reasonKey without it is compared whole.
    // Example: "device.calendar.direction.rights" becomes "rights" and blocks finishing. A
    // rejected plan whose problem list is empty still allows it.
    return plan != null && !plan.unchangedBaseline && plan.problems.none {
        when (it.reasonKey.substringAfter("device.calendar.direction.")) {
            "rights",
            "unavailable",
            "permission_required",
            "container_changed",
            "principal_changed" -> true
            else -> false
        }
    }
}

/** Apply only a plan derived from the exact same checked target. */
fun davDeviceDirectionCanApply(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?
): Boolean {
    // plan?.unchangedBaseline == true proves that plan is non-null for the next two checks.
    // Matching previous rejects a plan built before the binding's direction changed, and matching
    // requested rejects a plan reviewed for another target.
    return !busy &&
        target in allowed.orEmpty() &&
        plan?.unchangedBaseline == true &&
        plan.requested == target &&
        plan.previous == previous
}
