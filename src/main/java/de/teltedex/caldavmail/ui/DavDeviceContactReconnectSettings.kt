/*
 * Renders the device contact settings for one binding, choosing its actions by the binding's
 * phase: finish or keep a pending setup, sync or change direction while active, or plan, cancel
 * and roll back a reconnect while detached. Each button runs its work through act, which launches
 * on the composition's coroutine scope, raises and clears busy through onBusy, and turns failures
 * into the shared error text. The selection, direction and plan holders are remembered per binding
 * id and handed to the review and connect helpers as MutableState objects, not as values. A
 * non-null plan opens DavDeviceContactReconnectDialog, and open recovery rows for the active book
 * feed ContactSourceConflictReview.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSourceConflict
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactConnection
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactSetup
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.matchesContactCollection
import de.teltedex.caldavmail.domain.pendingContactConnection
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no busy flag of its own: busy comes from the caller and every action reports through
 * onBusy, so the caller decides what else is disabled while one runs.
 */
@Composable
fun DavDeviceContactReconnectSettings(
    binding: DavDeviceBinding,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    device: String,
    repository: AddressBookRepository,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // The gateway is remembered without a key, so it outlives a change of binding, while reconnect
    // and controller below are rebuilt whenever binding.id changes.
    val gateway = remember { defaultAddressBookGateway() }
    val reconnect = remember(binding.id) {
        DavDeviceContactReconnect(journal, device, repository, gateway)
    }
    val controller = remember(binding.id) {
        DavDeviceContactController(journal, device, repository, gateway)
    }
    // Used only as a LaunchedEffect key, so any bump of addressBookRevision reloads the list of
    // candidate books.
    val bookRevision by addressBookRevision.collectAsState()
    // A map from binding id to its recovery rows; a binding with no entry yields an empty review
    // list.
    val recoveries by DavDeviceContactController.recoveryStates.collectAsState()
    var books by remember(binding.id) { mutableStateOf(emptyList<AddressBook>()) }
    // The holder itself is kept so it can be passed on; the empty string stands for no selection.
    val selectedState = remember(binding.id) { mutableStateOf("") }
    var selected by selectedState
    // Seeded from binding.direction but keyed only on binding.id, so a later direction change on
    // the same binding does not reset a choice already made here.
    val directionState = remember(binding.id) { mutableStateOf(binding.direction) }
    var direction by directionState
    val planState = remember(binding.id) { mutableStateOf<DavDeviceContactReconnectPlan?>(null) }
    var plan by planState
    var error by remember(binding.id) { mutableStateOf<String?>(null) }

    // Reruns on a new book revision, another binding or a new revision of the same binding.
    LaunchedEffect(bookRevision, binding.id, binding.revision) {
        // Keeps only books that are not synchronized and match the binding's contact collection.
        books = repository.books().filter {
            !it.synchronized && binding.matchesContactCollection(it)
        }
        // Repairs a selection that left the list: with selected "b2" and books now [b1, b3],
        // selected becomes b1; with no books it becomes empty.
        if (books.none { it.id == selected }) selected = books.firstOrNull()?.id.orEmpty()
    }

    // Null when the binding has no contact setup, when its book was filtered out, or when more
    // than one book carries that id.
    val active = books.singleOrNull { it.id == binding.contactSetup()?.bookId }
    // While setup is still preparing or seeding, the only action offered is to stop while keeping
    // the address book.
    if (binding.phase in setOf(DavDevicePhase.PREPARING, DavDevicePhase.SEEDING)) {
        Text(tr("contacts.device_setup_pending"))
        TextButton(
            onClick = {
                act(busy, onBusy, scope, then = { error = it }, i18n) {
                    // Stops the binding with KEEP and a null third argument, before any source or
                    // device sync is attempted.
                    DavDeviceContactManagement(journal, device, repository, controller, containers).stop(
                        binding.id,
                        DavDeviceStopAction.KEEP,
                        null,
                    )
                    // If the binding has no contact setup, return@act ends the action after the
                    // close, and the source sync, check and device sync are skipped.
                    // An authorization failure of the source throws here, so act shows it as the
                    // error, and the device synchronize below does not run.
                    repository.refresh(repository.books().singleOrNull { it.id == binding.contactSetup()?.bookId } ?: return@act)
                    controller.synchronize(binding.id)
                }
            },
            enabled = !busy,
        ) { Text(tr("contacts.device_keep_addressbook")) }
    }
    if (binding.phase == DavDevicePhase.ACTIVE) {
        TextButton(
            onClick = {
                act(busy, onBusy, scope, then = { error = it }, i18n) {
                    // check throws IllegalStateException with the key as its message, which act
                    // passes to contactSyncError, and the sync is skipped.
                    check(contactPermission(containers)) { "contacts.permission_denied" }
                    controller.synchronize(binding.id)
                }
            },
            enabled = !busy,
        ) { Text(tr("contacts.sync_device")) }
        // Direction changes are offered only when the containers support address books.
        if (containers.supports(DavDeviceKind.ADDRESS_BOOK)) {
            Text(tr("contacts.device_direction_change"), style = MaterialTheme.typography.titleSmall)
            DavDeviceContactDirectionChoices(active, direction, busy, { direction = it })
            TextButton(
                onClick = {
                    act(busy, onBusy, scope, then = { error = it }, i18n) {
                        // Repeats the button's enabled test inside the action, because active and
                        // direction are the values captured at composition.
                        if (active == null || !active.permitsDeviceContactDirection(direction)) {
                            throw IllegalArgumentException("contacts.device_direction_invalid")
                        }
                        reviewContactReconnectPlanForBook(reconnect, binding, active, containers, directionState, planState, ::contactPermission)
                    }
                },
                enabled = !busy && direction != binding.direction &&
                    active != null && active.permitsDeviceContactDirection(direction),
            ) { Text(tr("contacts.device_direction_change_confirm")) }
        }
    }
    // A detached binding shows either the reconnect picker or, once a pending connection exists,
    // the cancel and rollback buttons.
    if (binding.phase == DavDevicePhase.DETACHED) {
        if (binding.pendingContactConnection() == null) {
            Text(tr("contacts.device_reconnect"), style = MaterialTheme.typography.titleSmall)
            if (books.isEmpty()) Text(tr("contacts.device_reconnect_add_account"))
            books.forEach { book ->
                Row {
                    RadioButton(
                        selected = selected == book.id,
                        onClick = { selected = book.id },
                        enabled = !busy,
                    )
                    Text(
                        book.name,
                        modifier = Modifier.weight(1f).padding(top = 12.dp),
                    )
                }
            }
            // Null when nothing is selected, which keeps the plan button disabled.
            val target = books.singleOrNull { it.id == selected }
            DavDeviceContactDirectionChoices(target, direction, busy, { direction = it })
            TextButton(
                onClick = {
                    act(busy, onBusy, scope, then = { error = it }, i18n) {
                        // Unlike the direction change, this passes the selection holder rather
                        // than a resolved book.
                        reviewContactReconnectPlan(reconnect, binding, containers, selectedState, directionState, planState, ::contactPermission)
                    }
                },
                enabled = !busy && target != null &&
                    target.permitsDeviceContactDirection(direction),
            ) { Text(tr("contacts.device_reconnect_plan")) }
        } else {
            Text(tr("contacts.device_reconnect_pending"))
            TextButton(
                onClick = {
                    act(busy, onBusy, scope, then = { error = it }, i18n) {
                        // Cancels the pending connection and then synchronizes the device; the
                        // rollback button below only cancels.
                        reconnect.cancel(binding.id)
                        controller.synchronize(binding.id)
                    }
                },
                enabled = !busy,
            ) { Text(tr("contacts.device_reconnect_cancel")) }
            TextButton(
                onClick = {
                    act(busy, onBusy, scope, then = { error = it }, i18n) {
                        reconnect.cancel(binding.id)
                    }
                },
                enabled = !busy,
            ) { Text(tr("contacts.device_rollback")) }
        }
    }

    // Built only when there is an active book; each recovery row becomes a conflict target, using
    // the device proposal when present and otherwise the device card.
    val review = active?.let { book ->
        recoveries[binding.id].orEmpty().map { row ->
            ContactSourceConflictTarget(
                selection = BookSelection(repository, book),
                conflict = AddressBookSourceConflict(
                    row.operation.entityKey,
                    row.deviceProposal ?: row.deviceCard,
                    row.source,
                ),
                recovery = row,
            )
        }
    }.orEmpty()
    // keepSaved maps to SAVED, and choosePrimary maps to SOURCE when source is true and to DEVICE
    // otherwise.
    ContactSourceConflictReview(
        targets = review,
        busy = busy,
        keepSaved = { target ->
            resolve(onBusy, controller, binding, target, DavDeviceContactRecoveryChoice.SAVED)
        },
        choosePrimary = { target, source ->
            resolve(
                onBusy,
                controller,
                binding,
                target,
                if (source) DavDeviceContactRecoveryChoice.SOURCE
                else DavDeviceContactRecoveryChoice.DEVICE,
            )
        },
    )

    // The plan is stale when the binding's revision moved past the revision it was built from; the
    // dialog then blocks confirming, and dismissing is ignored while busy.
    plan?.let { pending ->
        DavDeviceContactReconnectDialog(
            plan = pending,
            busy = busy,
            error = error,
            stale = binding.revision != pending.binding.revision,
            onDismiss = { if (!busy) { plan = null; error = null } },
            onConfirm = {
                act(busy, onBusy, scope, then = { error = it }, i18n) {
                    connectAndSyncContactReconnect(reconnect, pending, controller, binding, containers, planState, ::contactPermission)
                }
            },
        )
    }
    // While a plan is open its dialog shows the error, so the inline error appears only without
    // one.
    if (plan == null) {
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
fun DavDeviceContactReconnectDialog(
    plan: DavDeviceContactReconnectPlan,
    busy: Boolean,
    error: String?,
    stale: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A decoded previous direction marks the plan as a direction change, which picks the dialog
    // title.
    val change = DavDeviceContactConnection.decode(
        plan.operation.payloadReference,
    ).previousDirection != null
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy && !stale) {
                Text(tr("contacts.device_reconnect_confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) }
        },
        title = {
            Text(
                tr(
                    if (change) "contacts.device_direction_change"
                    else "contacts.device_reconnect",
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(plan.binding.contactBookName(), style = MaterialTheme.typography.titleSmall)
                Text(plan.target.name)
                // requireNotNull throws during composition if the target book has no source.
                Text(requireNotNull(plan.target.source).url)
                Text(
                    tr("account.username") + ": " + requireNotNull(plan.target.source).username,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    tr(
                        davDeviceDirectionLabel(
                            DavDeviceContactConnection.decode(plan.operation.payloadReference).direction,
                            DavDeviceKind.ADDRESS_BOOK,
                        ),
                    ),
                )
                Text(tr("contacts.device_reconnect_explanation"))
                // Items without an operation count as unchanged and the rest as choices: 5 items
                // of which 2 carry operations give unchanged 3 and choices 2.
                val unchanged = plan.items.count { it.operation == null }
                    val changed = plan.items.count { it.operation != null }
                    Text(
                        tr(
                            "contacts.device_reconnect_counts",
                            "unchanged" to unchanged,
                            "choices" to changed,
                        ),
                    )
                if (stale) Text(
                    tr("contacts.source_conflict_changed"),
                    color = MaterialTheme.colorScheme.error,
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

// Runs [block] unless busy, reporting busy state and mapping failures to an error message.
private fun act(
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    then: (String?) -> Unit,
    i18n: MorgaI18n,
    block: suspend () -> Unit,
) {
    // A busy call returns at once without launching anything or touching the error.
    if (busy) return
    onBusy(true)
    // Clears the previous error before the new attempt starts.
    then(null)
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception is turned into a message for the error text.
            then(contactSyncError(error, i18n))
        } finally {
            onBusy(false)
        }
    }
}

/**
 * Requests the permission only when it is not already held, since || skips the request once
 * hasPermission returns true.
 */
private suspend fun contactPermission(containers: DavDeviceContainers): Boolean =
    containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) ||
        containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)

// Applies the chosen recovery and synchronizes the binding afterwards.
private suspend fun resolve(
    onBusy: (Boolean) -> Unit,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    target: ContactSourceConflictTarget,
    choice: DavDeviceContactRecoveryChoice,
) {
    // Unlike act, this neither checks busy nor catches failures: an exception reaches the caller
    // after finally has reset busy.
    onBusy(true)
    try {
        // The targets built above always carry their recovery row, so requireNotNull passes for
        // them.
        controller.resolveRecovery(requireNotNull(target.recovery), choice)
        // Synchronization runs only if resolveRecovery returned without throwing.
        controller.synchronize(binding.id)
    } finally {
        onBusy(false)
    }
}
