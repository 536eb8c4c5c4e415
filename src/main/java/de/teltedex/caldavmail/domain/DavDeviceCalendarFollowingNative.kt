/*
 * Runs one calendar-following operation of a device binding through a two-phase claim against the
 * native device calendar. acknowledge decodes the operation's payload phase. CLAIMED returns true
 * at once. CLAIMING only inspects the native calendar and completes. Any other phase stores
 * CLAIMING with a prepared native step, applies the changes natively, and then lets finish observe
 * the result and store CLAIMED. Every path runs inside the bridge's calendar direction barrier,
 * and each stage re-reads the binding, so it works on the stored state.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarFollowingNative(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val native: DavDeviceCalendarNativeTransactions,
) {
    /**
     * Scoped to this device; acknowledge runs its whole body through this bridge's
     * calendarDirectionBarrier.
     */
    private val bridge = DavDeviceBridge(bindings, device)

    suspend fun acknowledge(id: String, operationId: String): Boolean =
        bridge.calendarDirectionBarrier {
            val binding = requireNotNull(bindings.get(id))
            // Bindings of another device are refused with IllegalArgumentException before anything
            // is read or written.
            require(binding.source.deviceKey == device)
            // single throws if no operation, or more than one, has this id.
            val operation = binding.operations.single { it.id == operationId }
            val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
            when (payload.phase) {
                DavCalendarFollowingPhase.CLAIMED -> true
                // A claim was already started: only observe the native calendar and complete it.
                DavCalendarFollowingPhase.CLAIMING -> finish(id, operation, native.inspect(binding))
                else -> {
                    // A new claim starts only in phase ACTIVE, STOPPING or SWITCHING; any other
                    // phase throws before the CLAIMING save.
                    require(
                        binding.phase == DavDevicePhase.ACTIVE ||
                            binding.phase == DavDevicePhase.STOPPING ||
                            binding.phase == DavDevicePhase.SWITCHING,
                    )
                    // This one pre-change inventory is shared by the step preparation, the change
                    // computation and native.apply.
                    val before = contents.inventory(binding)
                    val step = prepareDavCalendarFollowingNative(
                        binding,
                        operation,
                        before,
                        originals,
                    )
                    val changing = payload.copy(
                        phase = DavCalendarFollowingPhase.CLAIMING,
                        nativeStep = step,
                    )
                    // Changes are computed against the operation as it will be stored, with the
                    // CLAIMING payload, rather than the old one.
                    val durableOperation = operation.copy(
                        payloadReference = changing.encode(),
                    )
                    val changes = davCalendarFollowingNativeChanges(
                        binding,
                        durableOperation,
                        before,
                    )
                    // Persist the CLAIMING phase before touching the native calendar.
                    val claimed = saveDavCalendarFollowing(
                        bindings,
                        device,
                        id,
                        operation,
                        changing,
                    )
                    // Re-read after the save, so native.apply receives the binding that already
                    // records CLAIMING.
                    val current = requireNotNull(bindings.get(id))
                    try {
                        // The operation returned by the save is passed on because finish requires
                        // it to equal the stored one. Exceptions not caught below leave CLAIMING
                        // stored, so a later call takes the CLAIMING branch.
                        finish(id, claimed, native.apply(current, before, changes))
                    } catch (_: DavDeviceCalendarWritePreconditionChanged) {
                        // A rejected native write is recorded as CLAIM_REJECTED with a rejection
                        // key in the step, and acknowledge returns false.
                        saveDavCalendarFollowing(
                            bindings,
                            device,
                            id,
                            claimed,
                            changing.copy(
                                phase = DavCalendarFollowingPhase.CLAIM_REJECTED,
                                nativeStep = step.copy(
                                    rejectionKey = "device.calendar.version_changed",
                                ),
                            ),
                        )
                        false
                    } catch (_: DavDeviceCalendarWriteRolledBack) {
                        saveDavCalendarFollowing(
                            bindings,
                            device,
                            id,
                            claimed,
                            changing.copy(
                                phase = DavCalendarFollowingPhase.CLAIM_REJECTED,
                                nativeStep = step.copy(
                                    rejectionKey = "device.calendar.native_rollback",
                                ),
                            ),
                        )
                        false
                    }
                }
            }
        }

    private suspend fun finish(
        id: String,
        operation: DavDeviceOperation,
        after: DavDeviceCalendarInventory,
    ): Boolean {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        val current = binding.operations.single { it.id == operation.id }
        // Any change to the stored operation since the caller read it makes this require throw.
        require(current == operation)
        // A null observation returns false and saves nothing, so the stored phase stays as it was.
        val step = observeDavCalendarFollowingNative(
            binding,
            operation,
            after,
        ) ?: return false
        val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
        // oldResult and newResult must be set by now; checkNotNull throws IllegalStateException
        // otherwise.
        originals.load(checkNotNull(payload.oldResult))
        originals.load(checkNotNull(payload.newResult))
        originals.load(payload.intent.previous)
        val claimed = payload.copy(
            phase = DavCalendarFollowingPhase.CLAIMED,
            nativeStep = step,
        )
        // Besides storing CLAIMED, this save passes the binding through followingAcceptedBinding.
        saveDavCalendarFollowing(bindings, device, id, operation, claimed) { followingAcceptedBinding(it, operation, claimed) }
        return true
    }
}
