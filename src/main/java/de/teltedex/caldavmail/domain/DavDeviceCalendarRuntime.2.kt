/*
 * Runs a synchronization pass over every calendar binding stored for the current device key and
 * publishes a status per binding id. A call to run holds a lock shared by all instances. It reads
 * the bindings and saved accounts, then recovers any kept request still marked as dispatching.
 * After that it either records why a binding cannot sync or hands it to the cadence, which decides
 * whether the sync block runs now. Outcomes go into a working copy of the previous statuses, which
 * is published once at the end and returned with an attempt count and a retry flag.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The recovery and sync steps can be supplied as functions; when either is null, a fresh
 * DavDeviceCalendarSync is built for that single call, with accounts passed on to its source
 * reader.
 */
class DavDeviceCalendarRuntime(
    private val bindings: EncryptedDavDeviceBindings,
    private val containers: DavDeviceContainers,
    private val accounts: suspend () -> List<AccountDraft>,
    private val cadence: DavSyncCadence,
    private val recoverRetained: (suspend (DavDeviceBinding) -> List<DavDeviceCalendarSyncProblem>)? = null,
    private val synchronize: (suspend (DavDeviceBinding) -> DavDeviceCalendarSyncResult)? = null
) {
    /**
     * Keyed by binding id; only replaced at the end of a run that got past the supported and
     * device key checks.
     */
    private val mutableStatuses = MutableStateFlow<Map<String, DavDeviceCalendarRuntimeStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, DavDeviceCalendarRuntimeStatus>> = mutableStatuses.asStateFlow()

    /**
     * A non-null bindingId limits processing to that binding, while statuses of the other calendar
     * bindings carry over unchanged; force is passed straight to the cadence.
     */
    suspend fun run(
        preferences: MailPreferences,
        force: Boolean = false,
        bindingId: String? = null
    ): DavDeviceCalendarRuntimeResult = runtimeLock.withLock {
        // Returns from withContext are the result of the whole locked call, so the early exits
        // below still release the lock.
        withContext(Dispatchers.Default) {
            if (!containers.supported) {
                // Unsupported containers or a missing device key return an empty result and leave
                // the published statuses as they were.
                return@withContext DavDeviceCalendarRuntimeResult(false, 0, emptyMap(), false)
            }
            val deviceKey = containers.deviceKey
                ?: return@withContext DavDeviceCalendarRuntimeResult(false, 0, emptyMap(), false)
            val sources = bindings.list(deviceKey).filter {
                it.source.kind == DavDeviceKind.CALENDAR
            }
            val savedAccounts = accounts()
            // Stale entries are dropped here: if the previous statuses hold ids a and b but only a
            // is still a calendar binding, the snapshot starts with a's entry alone.
            val snapshot = mutableStatuses.value.filterKeys { id -> sources.any { it.id == id } }.toMutableMap()
            var synchronized = 0
            var retryNeeded = false
            for (initial in sources.filter { bindingId == null || it.id == bindingId }) {
                var binding = initial
                var immediateStatus: DavDeviceCalendarRuntimeStatus? = null
                // Kept requests left mid-dispatch are recovered before the binding is synchronized.
                if (
                    binding.calendarKeeps.any {
                        // A keep counts as interrupted if either the keep itself or its native
                        // step is still in the dispatching state.
                        it.state == DavDeviceOperationState.DISPATCHING ||
                            it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
                    }
                ) {
                    try {
                        val remaining =
                            recoverRetained?.invoke(binding)
                                ?: DavDeviceCalendarSync(
                                    bindings = bindings,
                                    deviceKey = deviceKey,
                                    sourceReader =
                                        DavDeviceCalendarSourceReader(
                                            bindings,
                                            deviceKey,
                                            accounts
                                        ),
                                    originals =
                                        CalendarOriginalDocuments(
                                            platformSecureTextStorage()
                                        ),
                                    containers = containers
                                ).recoverKept(binding.id)
                        // Recovery can rewrite the binding, so it is read again; if it has
                        // vanished, the thrown exception lands in the generic catch below and is
                        // recorded against the pre-recovery binding.
                        binding = bindings.get(binding.id)
                            ?: throw DavDeviceBindingChanged()
                        if (remaining.isNotEmpty()) {
                            snapshot[binding.id] =
                                DavDeviceCalendarRuntimeStatus(
                                    binding.id,
                                    binding.generation,
                                    binding.phase,
                                    remaining
                                )
                            // Only the unavailable reason asks for a retry; other leftover
                            // problems stay recorded without one.
                            if (remaining.any { it.reasonKey == "device.calendar.sync_unavailable" }) {
                                retryNeeded = true
                            }
                            // Any problem left after recovery skips synchronization for this
                            // binding in this run.
                            continue
                        }
                    } catch (cause: CancellationException) {
                        // CancellationException is an IllegalStateException, so without this
                        // rethrow the generic handler would turn cancellation into a recorded
                        // problem.
                        throw cause
                    } catch (cause: Exception) {
                        snapshot[binding.id] =
                            DavDeviceCalendarRuntimeStatus(
                                binding.id,
                                binding.generation,
                                binding.phase,
                                listOf(
                                    DavDeviceCalendarSyncProblem(
                                        "device.calendar.sync_unavailable"
                                    )
                                )
                            )
                        retryNeeded = true
                        continue
                    }
                }
                when {
                    // A detached binding keeps no status at all.
                    binding.phase == DavDevicePhase.DETACHED -> snapshot.remove(binding.id)
                    // Example: an ACTIVE binding whose initial seed is incomplete falls to the
                    // else branch and gets device.calendar.activation_pending.
                    binding.phase != DavDevicePhase.ACTIVE || !binding.initialSeedComplete -> {
                        val reason =
                            when (binding.phase) {
                                DavDevicePhase.SWITCHING -> "direction_confirmation_required"
                                DavDevicePhase.STOPPING -> "stop_pending"
                                else -> "activation_pending"
                            }
                        snapshot[binding.id] =
                            DavDeviceCalendarRuntimeStatus(
                                binding.id,
                                binding.generation,
                                binding.phase,
                                listOf(
                                    DavDeviceCalendarSyncProblem("device.calendar.$reason")
                                )
                            )
                    }
                    else -> {
                        // singleOrNull yields null both when no account matches and when several
                        // do, so both cases are reported as source_missing.
                        val account =
                            savedAccounts.singleOrNull { candidate ->
                                accountKey(candidate) ==
                                    calendarConnectionSource(binding).accountKey
                            }
                        if (account == null) {
                            snapshot[binding.id] =
                                DavDeviceCalendarRuntimeStatus(
                                    binding.id,
                                    binding.generation,
                                    binding.phase,
                                    listOf(
                                        DavDeviceCalendarSyncProblem(
                                            "device.calendar.source_missing"
                                        )
                                    )
                                )
                        } else {
                            val scheduledBinding = binding
                            try {
                                // The key joins the encoded source and the binding id, so a
                                // binding whose source changes is tracked under a different
                                // cadence key.
                                cadence.run(
                                    "dav-device-calendar:${scheduledBinding.source.encode()}:${scheduledBinding.id}",
                                    account.effectiveCalendarSyncMinutes(
                                        preferences
                                    ),
                                    force = force
                                ) {
                                    // Counts each entry into the block, including attempts that
                                    // later throw.
                                    synchronized += 1
                                    val fresh =
                                        bindings.get(scheduledBinding.id)
                                            ?: throw DavDeviceBindingChanged()
                                    // The binding is checked again at the moment of syncing; a
                                    // changed source, a changed generation or a phase other than
                                    // ACTIVE aborts with DavDeviceBindingChanged.
                                    if (
                                        fresh.source != scheduledBinding.source ||
                                        fresh.generation !=
                                        scheduledBinding.generation ||
                                        fresh.phase != DavDevicePhase.ACTIVE
                                    ) {
                                        throw DavDeviceBindingChanged()
                                    }
                                    val result =
                                        synchronize?.invoke(fresh)
                                            ?: DavDeviceCalendarSync(
                                                bindings = bindings,
                                                deviceKey = deviceKey,
                                                sourceReader =
                                                    DavDeviceCalendarSourceReader(
                                                        bindings,
                                                        deviceKey,
                                                        accounts
                                                    ),
                                                originals =
                                                    CalendarOriginalDocuments(
                                                        platformSecureTextStorage()
                                                    ),
                                                containers = containers
                                            ).sync(
                                                fresh.id,
                                                fresh.generation
                                            )
                                    val latest = result.binding
                                    // The status is set before the completeness check so that an
                                    // incomplete result still has its problems recorded; the
                                    // result's binding is preferred, with the fresh read as
                                    // fallback.
                                    immediateStatus =
                                        DavDeviceCalendarRuntimeStatus(
                                            scheduledBinding.id,
                                            latest?.generation
                                                ?: fresh.generation,
                                            latest?.phase ?: fresh.phase,
                                            result.problems
                                        )
                                    // Throwing keeps the block from returning true, and the
                                    // Unconfirmed handler below leaves this status in place.
                                    if (!result.complete) {
                                        throw Unconfirmed()
                                    }
                                    true
                                }
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Unconfirmed) {
                                // The sync block has already recorded its status.
                            } catch (cause: DavDeviceBindingChanged) {
                                // Uses the binding read before the cadence call, since the fresh
                                // one may not exist.
                                immediateStatus =
                                    DavDeviceCalendarRuntimeStatus(
                                        binding.id,
                                        binding.generation,
                                        binding.phase,
                                        listOf(
                                            DavDeviceCalendarSyncProblem(
                                                "device.calendar.source_changed"
                                            )
                                        )
                                    )
                            } catch (cause: Exception) {
                                immediateStatus =
                                    DavDeviceCalendarRuntimeStatus(
                                        binding.id,
                                        binding.generation,
                                        binding.phase,
                                        listOf(
                                            DavDeviceCalendarSyncProblem(
                                                "device.calendar.sync_unavailable"
                                            )
                                        )
                                    )
                            }
                            // Stays null when the cadence did not run the block, so the binding
                            // keeps its carried-over status.
                            immediateStatus?.let {
                                snapshot[binding.id] = it
                                if (
                                    it.problems.any { problem ->
                                    problem.reasonKey == "device.calendar.sync_unavailable"
                                }
                                ) {
                                    retryNeeded = true
                                }
                            }
                        }
                    }
                }
            }
            // Published once, so observers never see a partly updated map.
            mutableStatuses.value = snapshot.toMap()
            // The first flag marks that the pass ran; the returned map is the value just
            // published.
            DavDeviceCalendarRuntimeResult(true, synchronized, mutableStatuses.value, retryNeeded)
        }
    }

    /**
     * A private marker for incomplete results; its handler comes before the generic Exception
     * handler, which would otherwise catch it as an IllegalStateException.
     */
    private class Unconfirmed : IllegalStateException()

    companion object {
        /**
         * Held in the companion, so one Mutex serializes run across every instance of this class.
         */
        private val runtimeLock = Mutex()
    }
}
