/*
 * Draws the scrollable body of the reconnect settings for one device calendar binding and turns
 * each button press into a call to runReconnect, which receives the shared busy callback, scope,
 * working and failure states and containers, plus one step as a trailing block. For a detached
 * binding the user picks an account and a direction, reads a reconnect plan into planState, and,
 * when that plan can reconcile, requests and resumes the reconnect from it. For any other binding
 * that still has a connection review, it lists the review steps built from the binding's keep
 * requests, mappings and operations, along with cancel and address-change actions. The
 * MutableState holders come from the caller and are written by these steps, so the next
 * recomposition shows their results. While busy is true every control is disabled, a progress bar
 * is shown, and any stored failure appears at the bottom.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarNativeBaseline
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarWritePayload
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calDavAccountLabel
import de.teltedex.caldavmail.domain.calendarConnectionReview
import de.teltedex.caldavmail.domain.davCalendarCreateClaimCompleted
import de.teltedex.caldavmail.domain.davCalendarImportRestoreOperation
import de.teltedex.caldavmail.domain.davCalendarKeptPushCompleted
import de.teltedex.caldavmail.domain.davCalendarOperationSettled
import de.teltedex.caldavmail.domain.davCalendarReconnectCreateOperation
import de.teltedex.caldavmail.domain.davCalendarReconnectImportOperation
import de.teltedex.caldavmail.domain.davCalendarReconnectUpdateOperation
import de.teltedex.caldavmail.domain.davCalendarRecreationAcknowledged
import de.teltedex.caldavmail.domain.davCalendarRecreationOperation
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame

import kotlinx.coroutines.CoroutineScope

/*
 * Scrollable body of the reconnect settings: account and direction choice for a
 * detached binding, otherwise the review, keep, mapping and resume steps.
 */
@Composable
internal fun ReconnectSettingsContent(
    binding: DavDeviceBinding,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
    workingState: MutableState<Boolean>,
    failureState: MutableState<String?>,
    scope: CoroutineScope,
    containers: DavDeviceContainers,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKeyState: MutableState<String?>,
    directionState: MutableState<DavDeviceDirection>,
    source: DavDeviceCalendarSourceReader,
    newRemoteState: MutableState<List<CalDavResource>>,
    newNativeState: MutableState<List<DavDeviceCalendarRow>>,
    acceptance: DavDeviceCalendarPresenceAcceptance,
    comparisonState: MutableState<DavDeviceCalendarComparison?>,
    selectedState: MutableState<DavDeviceCalendarNativeCandidate?>,
    unmappedState: MutableState<DavDeviceCalendarUnmappedCandidate?>,
    restoreState: MutableState<DavDeviceCalendarSelectedRestore?>,
    directionController: DavDeviceCalendarDirectionController,
    accountsState: MutableState<List<AccountDraft>>,
    controller: DavDeviceCalendarReconnectController,
    openedState: MutableState<Boolean>,
) {
    // The column fills the width and scrolls vertically because one binding can produce many
    // buttons: one per keep request, mapped resource, new resource and open operation. The 8 dp
    // spacing keeps these stacked rows apart.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The general help text comes first in both branches, before the identifier of the
        // collection being reconnected.
        Text(tr("dav_device.reconnect_help"))
        // The raw collection id of the binding's source is shown in the small body style so the
        // user can tell which collection this screen acts on.
        Text(binding.source.collectionId, style = MaterialTheme.typography.bodySmall)
        // A detached binding still needs an account, a direction and a plan, so it gets the setup
        // controls. Any other phase gets the review and resume controls in the else branch.
        if (binding.phase == DavDevicePhase.DETACHED) {
            // With no accounts the message below is the only hint, and the start button stays
            // disabled because any() over an empty list is false.
            if (accountsState.value.isEmpty()) {
                Text(tr("dav_device.reconnect_no_account"))
            }
            // One radio row per account draft, in list order. The selection is stored as
            // accountKey(account), not as the draft object, so it is compared by key on every
            // recomposition.
            accountsState.value.forEach { account ->
                Row(verticalAlignment = Alignment.Top) {
                    // The button is selected when the stored key equals this account's key. A null
                    // key matches no account, so nothing is selected at first. The click lambda is
                    // remembered per account and state holder, so it is rebuilt only when those
                    // change.
                    RadioButton(
                        selected = accountKeyState.value == accountKey(account),
                        onClick =
                            remember(accountKeyState, account, planState) {
                                {
                                    // Storing the key rather than the draft lets the start
                                    // button's enabled check match it against the current account
                                    // list.
                                    accountKeyState.value = accountKey(account)
                                    // Clearing the plan drops problems and a reconcile button that
                                    // were computed for the previous account, so a plan is never
                                    // acted on after its inputs changed.
                                    planState.value = null
                                }
                            },
                        enabled = !busy,
                    )
                    // The label comes from the draft's own calDavAccountLabel, not from a
                    // translation key.
                    Text(account.calDavAccountLabel())
                }
            }
            // One radio row per DavDeviceDirection entry, in declaration order. This follows the
            // same pattern as the accounts: select by value and clear the plan on change.
            DavDeviceDirection.entries.forEach { target ->
                Row(verticalAlignment = Alignment.Top) {
                    // Selected when directionState holds exactly this entry. Because
                    // directionState always holds a value, exactly one row in this group is
                    // selected.
                    RadioButton(
                        selected = directionState.value == target,
                        onClick =
                            remember(directionState, target, planState) {
                                {
                                    // The direction is written into the shared state that
                                    // readPlanForBinding receives when the start button runs.
                                    directionState.value = target
                                    // A plan read for one direction is invalid for another, so it
                                    // is cleared here just as it is for an account change.
                                    planState.value = null
                                }
                            },
                        enabled = !busy,
                    )
                    // davDeviceDirectionLabel maps the entry to a key, and tr turns that key into
                    // the shown text.
                    Text(tr(davDeviceDirectionLabel(target)))
                }
            }
            // Start reads a fresh plan for the chosen account and direction. It is enabled only
            // when not busy and when the stored key still matches an account in the current list.
            // For example, if the selected account vanishes from accountsState, the button
            // disables even though accountKeyState keeps the old key.
            TextButton(
                onClick =
                    remember(
                        planState,
                        busy,
                        workingState,
                        onBusy,
                        failureState,
                        scope,
                        containers,
                        bindings,
                        device,
                        originals,
                        accountKeyState,
                        directionState,
                        binding,
                    ) {
                        {
                            // The old plan is cleared before the step is handed to runReconnect.
                            // Stale problems and the reconcile button disappear at once and stay
                            // gone unless readPlanForBinding writes a new plan.
                            planState.value = null
                            // busy is a remember key because the lambda captures it by value.
                            // Without the key, a press after busy changed would pass an outdated
                            // flag to runReconnect.
                            runReconnect(
                                busy = busy,
                                onBusy = onBusy,
                                scope = scope,
                                workingState = workingState,
                                failureState = failureState,
                                containers = containers,
                            ) {
                                // The account and direction are passed as state holders, not as
                                // captured values, together with planState as the place for the
                                // result. The callee therefore reads whatever the user last
                                // selected when the step runs.
                                readPlanForBinding(
                                    binding = binding,
                                    bindings = bindings,
                                    device = device,
                                    originals = originals,
                                    accountKey = accountKeyState,
                                    direction = directionState,
                                    plan = planState,
                                )
                            }
                        }
                    },
                enabled = !busy && accountsState.value.any { accountKey(it) == accountKeyState.value },
            ) { Text(tr("dav_device.reconnect_start")) }
            // The plan section renders only while planState holds a plan. Each problem is shown by
            // translating the label key derived from its reasonKey, in the plan's order.
            planState.value?.let { plan ->
                plan.comparison.problems.forEach { problem -> Text(tr(davDeviceCalendarProblemLabel(problem.reasonKey))) }
                // A plan that cannot reconcile shows only its problems and offers no way forward
                // except choosing another account or direction and starting again.
                if (plan.canReconcile) {
                    // This reconcile button captures the plan shown right now, and plan is a
                    // remember key. If a newer plan replaces it, the lambda is rebuilt and never
                    // acts on the old plan.
                    TextButton(
                        onClick =
                            remember(
                                busy,
                                workingState,
                                onBusy,
                                failureState,
                                scope,
                                containers,
                                plan,
                                controller,
                                directionController,
                                openedState,
                                planState,
                            ) {
                                {
                                    // This goes through the same runReconnect wrapper as every
                                    // other action, so the busy flag and failure reporting behave
                                    // the same here.
                                    runReconnect(
                                        busy = busy,
                                        onBusy = onBusy,
                                        scope = scope,
                                        workingState = workingState,
                                        failureState = failureState,
                                        containers = containers,
                                    ) {
                                        // The captured plan goes in as checked, while planState
                                        // goes in as a holder the callee may write. The
                                        // controllers and openedState are handed over as they are.
                                        requestAndResumeReconnect(
                                            checked = plan,
                                            controller = controller,
                                            directionController = directionController,
                                            opened = openedState,
                                            failure = failureState,
                                            plan = planState,
                                        )
                                    }
                                }
                            },
                        enabled = !busy,
                    ) {
                        // The label depends on the comparison. An unchanged baseline shows the
                        // finish text, and any change shows the decisions text.
                        Text(tr(if (plan.comparison.unchangedBaseline) "dav_device.reconnect_finish" else "dav_device.reconnect_decisions"))
                    }
                }
            }
        } else {
            // Review controls appear only while calendarConnectionReview returns a value for this
            // binding. A non-null result is the only test used, and the review object itself is
            // not read here.
            if (calendarConnectionReview(binding) != null) {
                // Review help is shown once above all the review buttons.
                Text(tr("dav_device.reconnect_review_help"))
                // This button loads resources that are new since the binding was made into
                // newRemoteState and newNativeState. The unmapped-candidate buttons further down
                // are built from those two lists, so they stay empty until this has run.
                TextButton(
                    onClick =
                        remember(
                            busy,
                            workingState,
                            onBusy,
                            failureState,
                            scope,
                            containers,
                            bindings,
                            binding,
                            source,
                            newRemoteState,
                            newNativeState,
                        ) {
                            {
                                // Only the binding, the bindings store, the source reader and the
                                // two result holders are captured. No plan or comparison state is
                                // touched by this step.
                                runReconnect(
                                    busy = busy,
                                    onBusy = onBusy,
                                    scope = scope,
                                    workingState = workingState,
                                    failureState = failureState,
                                    containers = containers,
                                ) {
                                    // The source reader is passed under the name reader. The
                                    // results land in the two holders, and their next values
                                    // trigger recomposition of the candidate list.
                                    loadNewResourcesForBinding(
                                        bindings = bindings,
                                        binding = binding,
                                        reader = source,
                                        newRemote = newRemoteState,
                                        newNative = newNativeState,
                                    )
                                }
                            }
                        },
                    enabled = !busy,
                ) { Text(tr("dav_device.reconnect_review")) }
                // Only keep requests in PREPARED or NOT_APPLIED state get a button, so requests in
                // any other state are not offered again. Every button here has the same retain
                // label, one per qualifying request, in list order.
                binding.calendarKeeps
                    .filter { it.state == DavDeviceOperationState.PREPARED || it.state == DavDeviceOperationState.NOT_APPLIED }
                    .forEach { request ->
                        TextButton(
                            onClick =
                                remember(
                                    busy,
                                    workingState,
                                    onBusy,
                                    failureState,
                                    scope,
                                    containers,
                                    bindings,
                                    device,
                                    source,
                                    originals,
                                    binding,
                                    request,
                                ) {
                                    {
                                        // Each button captures its own request, and request is a
                                        // remember key, so a button never confirms a different
                                        // request after the list changes.
                                        runReconnect(
                                            busy = busy,
                                            onBusy = onBusy,
                                            scope = scope,
                                            workingState = workingState,
                                            failureState = failureState,
                                            containers = containers,
                                        ) {
                                            // The whole binding and the single request are passed
                                            // together, along with the source reader and originals
                                            // that the confirmation receives.
                                            confirmKeptRequest(
                                                bindings = bindings,
                                                device = device,
                                                source = source,
                                                originals = originals,
                                                binding = binding,
                                                request = request,
                                            )
                                        }
                                    }
                                },
                            enabled = !busy,
                        ) { Text(tr("dav_device.retain_event")) }
                    }
                // One button per distinct mapped resourceId, so several mappings to the same
                // resource yield a single button. In the title, singleOrNull returns null when
                // zero or two or more keeps share the resource, which falls back to the mapping
                // baseline. A keep frame without a title key also falls back. A blank title, from
                // either source, becomes the generic retain label, since takeIf runs after the
                // elvis.
                binding.mappings.map { it.resourceId }.distinct().forEach { resource ->
                    TextButton(
                        onClick =
                            remember(
                                busy,
                                workingState,
                                onBusy,
                                failureState,
                                scope,
                                containers,
                                acceptance,
                                binding,
                                resource,
                                originals,
                                comparisonState,
                                selectedState,
                            ) {
                                {
                                    // The remember keys include resource, so each button's lambda
                                    // stays bound to its own resourceId across recompositions.
                                    runReconnect(
                                        busy = busy,
                                        onBusy = onBusy,
                                        scope = scope,
                                        workingState = workingState,
                                        failureState = failureState,
                                        containers = containers,
                                    ) {
                                        // The comparison and selection holders are passed as
                                        // delegates for the callee to fill. The button itself only
                                        // supplies the binding, the resource id and the originals.
                                        prepareReconnectKeepChoice(
                                            acceptance = acceptance,
                                            binding = binding,
                                            resourceId = resource,
                                            originals = originals,
                                            comparisonDelegate = comparisonState,
                                            selectedDelegate = selectedState,
                                        )
                                    }
                                }
                            },
                        enabled = !busy,
                    ) {
                        // Title from the kept request's first local frame, else from the mapping's baseline.
                        Text(
                            (
                                binding.calendarKeeps
                                    .singleOrNull { it.snapshot.resourceId == resource }
                                    ?.snapshot
                                    ?.localFrames
                                    ?.values
                                    ?.firstOrNull()
                                    ?.let(::decodeDavCalendarKeptFrame)
                                    ?.values
                                    ?.get("title")
                                    ?: binding.mappings.firstOrNull { it.resourceId == resource }
                                        ?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event["title"] }
                            )
                                ?.takeIf(String::isNotBlank)
                                ?: tr("dav_device.retain_event"),
                        )
                    }
                }
                (
                    newRemoteState.value.map { Triple(it.href, "", it.href.substringAfterLast('/')) } +
                        newNativeState.value.map { Triple("", it.id.toString(), it.get("title") ?: "") }
                ).forEach { (resourceId, masterId, title) ->
                    TextButton(
                        onClick =
                            remember(
                                busy,
                                workingState,
                                onBusy,
                                failureState,
                                scope,
                                containers,
                                bindings,
                                device,
                                source,
                                originals,
                                binding,
                                resourceId,
                                masterId,
                                unmappedState,
                                comparisonState,
                            ) {
                                {
                                    // Each candidate button keys its lambda on both resourceId and
                                    // masterId, because a remote and a native entry differ only in
                                    // which of the two it fills.
                                    runReconnect(
                                        busy = busy,
                                        onBusy = onBusy,
                                        scope = scope,
                                        workingState = workingState,
                                        failureState = failureState,
                                        containers = containers,
                                    ) {
                                        // Remote entries arrive with the href as resourceId, an
                                        // empty masterId, and the last path segment as title. For
                                        // example, an href of /cal/a.ics gives the title a.ics.
                                        // Native rows arrive with an empty resourceId, their
                                        // numeric id as a string, and their title or an empty
                                        // string. Blank titles show the generic retain label after
                                        // the new prefix.
                                        loadUnmappedKeepChoice(
                                            bindings = bindings,
                                            device = device,
                                            source = source,
                                            originals = originals,
                                            binding = binding,
                                            resourceId = resourceId,
                                            masterId = masterId,
                                            unmappedDelegate = unmappedState,
                                            comparisonDelegate = comparisonState,
                                        )
                                    }
                                }
                            },
                        enabled = !busy,
                    ) { Text("${tr("dav_device.reconnect_new")}: ${title.ifBlank { tr("dav_device.retain_event") }}") }
                }
                // Ids of the imports that an open import restore replaces.
                val restoreParents =
                    binding.operations
                        .filter {
                            // The state check comes first with &&, so
                            // davCalendarImportRestoreOperation is only asked about operations in
                            // PREPARED, DISPATCHING or CONFIRMED. The payload of each remaining
                            // operation is then decoded, and a missing pendingRestore or
                            // previousId is dropped by mapNotNull.
                            it.state in setOf(
                                DavDeviceOperationState.PREPARED,
                                DavDeviceOperationState.DISPATCHING,
                                DavDeviceOperationState.CONFIRMED,
                            ) && davCalendarImportRestoreOperation(binding, it)
                        }
                        .mapNotNull { DavDeviceCalendarWritePayload.decode(it.payloadReference).pendingRestore?.previousId }
                        .toSet()
                // A resume button is offered for each reconnect import that is still DISPATCHING.
                // For example, if import 7 is dispatching and an open restore has previousId 7,
                // import 7 gets no button here.
                binding.operations
                    .filter {
                        // The state test is first, so cheaper checks reject most operations before
                        // davCalendarReconnectImportOperation is called.
                        it.state == DavDeviceOperationState.DISPATCHING &&
                            it.id !in restoreParents &&
                            davCalendarReconnectImportOperation(binding, it)
                    }
                    .forEach { operation ->
                        TextButton(
                            onClick =
                                remember(
                                    busy,
                                    workingState,
                                    onBusy,
                                    failureState,
                                    scope,
                                    containers,
                                    bindings,
                                    device,
                                    originals,
                                    binding,
                                    operation,
                                    restoreState,
                                    comparisonState,
                                ) {
                                    {
                                        // The operation is a remember key, so each resume button
                                        // restores only the import it was drawn for.
                                        runReconnect(
                                            busy = busy,
                                            onBusy = onBusy,
                                            scope = scope,
                                            workingState = workingState,
                                            failureState = failureState,
                                            containers = containers,
                                        ) {
                                            // The restore and comparison holders are passed as
                                            // delegates. Whatever the callee writes there is what
                                            // later steps of this screen read.
                                            restoreDavDeviceCalendarReconnect(
                                                bindings = bindings,
                                                device = device,
                                                originals = originals,
                                                binding = binding,
                                                op = operation,
                                                restoreDelegate = restoreState,
                                                comparisonDelegate = comparisonState,
                                            )
                                        }
                                    }
                                },
                            enabled = !busy,
                        ) { Text(tr("dav_device.resume")) }
                    }
                // Open operations of the five reconnect kinds get a button while they still have
                // work left. A state outside PREPARED, DISPATCHING and CONFIRMED, or a settled
                // operation, never qualifies.
                binding.operations
                    .filter {
                        // A PREPARED or DISPATCHING operation passes the middle test outright. A
                        // CONFIRMED one passes only while its kind's follow-up is unfinished. For
                        // example, a confirmed create whose claim is completed is dropped, while a
                        // confirmed update whose kept push is not completed stays. The last group
                        // limits the list to import, import-restore, create, recreation and update
                        // operations.
                        it.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.DISPATCHING,
                            DavDeviceOperationState.CONFIRMED,
                        ) &&
                            !davCalendarOperationSettled(binding, it) &&
                            (
                                it.state != DavDeviceOperationState.CONFIRMED ||
                                    davCalendarRecreationOperation(binding, it) && !davCalendarRecreationAcknowledged(binding, it) ||
                                    davCalendarReconnectUpdateOperation(binding, it) && !davCalendarKeptPushCompleted(binding, it) ||
                                    davCalendarReconnectCreateOperation(binding, it) && !davCalendarCreateClaimCompleted(binding, it.id)
                            ) &&
                            (
                                davCalendarReconnectImportOperation(binding, it) ||
                                    davCalendarImportRestoreOperation(binding, it) ||
                                    davCalendarReconnectCreateOperation(binding, it) ||
                                    davCalendarRecreationOperation(binding, it) ||
                                    davCalendarReconnectUpdateOperation(binding, it)
                            )
                    }
                    .forEach { operation ->
                        TextButton(
                            onClick =
                                remember(
                                    busy,
                                    workingState,
                                    onBusy,
                                    failureState,
                                    scope,
                                    containers,
                                    bindings,
                                    device,
                                    source,
                                    originals,
                                    binding,
                                    operation,
                                ) {
                                    {
                                        // The binding, the source reader and the failure holder go
                                        // with each operation, so the step can record its own
                                        // failure text.
                                        runReconnect(
                                            busy = busy,
                                            onBusy = onBusy,
                                            scope = scope,
                                            workingState = workingState,
                                            failureState = failureState,
                                            containers = containers,
                                        ) {
                                            // Unlike most steps, runDavDeviceOperation also
                                            // receives failureState directly, in addition to the
                                            // failure handling that runReconnect gets.
                                            runDavDeviceOperation(
                                                bindings = bindings,
                                                device = device,
                                                source = source,
                                                originals = originals,
                                                binding = binding,
                                                op = operation,
                                                failure = failureState,
                                            )
                                        }
                                    }
                                },
                            enabled = !busy,
                        ) { Text(tr(if (operation.state == DavDeviceOperationState.PREPARED) "dav_device.resume" else "dav_device.direction_observe")) }
                    }
                // Cancel setup is offered whenever a review exists and nothing is busy, whatever
                // the operations' states.
                TextButton(
                    onClick =
                        remember(
                            busy,
                            workingState,
                            onBusy,
                            failureState,
                            scope,
                            containers,
                            bindings,
                            device,
                            source,
                            originals,
                            binding,
                        ) {
                            {
                                // As with every button here, the busy flag, scope, working and
                                // failure states and containers go to runReconnect unchanged.
                                runReconnect(
                                    busy = busy,
                                    onBusy = onBusy,
                                    scope = scope,
                                    workingState = workingState,
                                    failureState = failureState,
                                    containers = containers,
                                ) {
                                    // The cancel step receives the failure holder as well as the
                                    // binding context, so it can report a failure by itself.
                                    reconnectCancelAction(
                                        bindings = bindings,
                                        device = device,
                                        source = source,
                                        originals = originals,
                                        binding = binding,
                                        failureState = failureState,
                                    )
                                }
                            }
                        },
                    enabled = !busy,
                ) { Text(tr("dav_device.cancel_setup")) }
                // This button's action abandons unstarted work and reads a new plan. It receives
                // the account, direction and plan holders that the detached branch uses.
                TextButton(
                    onClick =
                        remember(
                            busy,
                            workingState,
                            onBusy,
                            failureState,
                            scope,
                            containers,
                            directionController,
                            binding,
                            accountKeyState,
                            planState,
                            bindings,
                            device,
                            originals,
                            directionState,
                        ) {
                            {
                                // The remember keys include the account, direction and plan
                                // holders, because the action writes through them.
                                runReconnect(
                                    busy = busy,
                                    onBusy = onBusy,
                                    scope = scope,
                                    workingState = workingState,
                                    failureState = failureState,
                                    containers = containers,
                                ) {
                                    // directionController is passed to the step that aborts
                                    // unstarted work and then reads a plan into planState from the
                                    // current account and direction selection.
                                    abortUnstartedAndReadPlan(
                                        directionController = directionController,
                                        binding = binding,
                                        accountKey = accountKeyState,
                                        bindings = bindings,
                                        device = device,
                                        originals = originals,
                                        direction = directionState,
                                        plan = planState,
                                    )
                                }
                            }
                        },
                    enabled = !busy,
                ) { Text(tr("dav_device.address_mismatch_change")) }
            } else {
                // A non-detached binding with no connection review shows only this text and offers
                // no actions.
                Text(tr("dav_device.reconnect_finishing"))
            }
        }
        // The progress bar depends only on busy, not on workingState, so it tracks the same flag
        // that disables the controls.
        if (busy) {
            // It is indeterminate and full width, placed after all the controls.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The stored failure is passed through tr, so it is treated as a translation key. It is
        // drawn in the theme's error color at the very end of the column, and a null failure shows
        // nothing.
        failureState.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }
}
