/*
 * Carries a calendar device binding from preparation through creating the native container to the
 * start of the initial seed. prepare creates a PREPARING binding and reads the calendar identity.
 * activate and resume each re-read the binding and identity, check rights and replay the owner
 * setup, then hand over to continueInitial. continueInitial runs or resumes the single
 * CREATE_CONTAINER operation and, once it is confirmed, starts a DavDeviceCalendarSeed. Every
 * public call first checks native support and permission, holds one shared mutex and runs on
 * Dispatchers.Default.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavDeviceCalendarActivation internal constructor(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
    private val source: DavDeviceCalendarSourceReader =
        DavDeviceCalendarSourceReader(bindings, deviceKey),
    private val readPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        defaultPrincipalReader,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val configuration: DavDeviceCalendarConfiguration = defaultDavDeviceCalendarConfiguration(),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val displayName: String = "DAV Kalender",
    private val color: Int = 0xFF224466.toInt(),
) {
    companion object {
        /**
         * The mutex sits in the companion object, so activations are serialized across all
         * instances in the process, not just per device.
         */
        private val activationLock = Mutex()
    }

    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * A new executor is built on each call; it carries only the injected containers, label, colour
     * and configuration.
     */
    private fun executor(): DavDeviceContainerExecutor =
        DavDeviceContainerExecutor(containers, displayName, color, configuration)

    /** Bereitet die Gerätezuordnung vor und liest die Kalenderidentität dazu. */
    suspend fun prepare(
        sourceId: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String = displayName,
    ): DavDeviceCalendarActivationChoice = activationLock.withLock { withContext(Dispatchers.Default) {
        nativeReady()
        // A source of another kind or another device fails with IllegalArgumentException before
        // any binding is touched.
        require(sourceId.kind == DavDeviceKind.CALENDAR && sourceId.deviceKey == deviceKey)
        val binding = bindings.prepare(sourceId, direction, nativeLabel)
        // An existing binding with another direction, a phase past PREPARING or recorded
        // operations fails here rather than being reused.
        require(binding.direction == direction &&
            binding.phase == DavDevicePhase.PREPARING &&
            binding.operations.isEmpty()) {
            "Die vorhandene Gerätezuordnung muss fortgesetzt oder ausdrücklich beendet werden."
        }
        DavDeviceCalendarActivationChoice(binding, identity(binding))
    } }

    /** Führt die geprüfte Nutzerentscheidung aus und beginnt den Seed. */
    suspend fun activate(
        choice: DavDeviceCalendarActivationChoice,
        ownerAddress: String? = choice.identity.suggestedOwnerAddress,
        unknownOwnerConfirmed: Boolean = false,
    ): DavDeviceCalendarSeedResult = activationLock.withLock { withContext(Dispatchers.Default) {
        nativeReady()
        // The stored binding must still have the generation the choice was made for; otherwise
        // current throws DavDeviceBindingChanged.
        val current = current(choice.binding.id, choice.binding.generation)
        require(current.source == choice.identity.source &&
            current.direction == choice.binding.direction &&
            current.phase == DavDevicePhase.PREPARING &&
            current.operations.isEmpty())
        // The user's owner decision is checked against the identity reviewed in prepare.
        val chosen = choice.identity.setup(ownerAddress, unknownOwnerConfirmed)
        // The identity is read again because the calendar may have changed since prepare. The
        // chosen values are then replayed on it. An empty owner address becomes null plus a
        // confirmed unknown owner; for example "" gives (null, true).
        val identity = identity(current)
        requireRights(identity, current.direction)
        val setup = identity.setup(
            chosen.ownerAddress.takeIf { it.isNotEmpty() },
            chosen.ownerAddress.isEmpty(),
            chosen.maxReminders,
        )
        continueInitial(bridge.startCalendar(
            current.source,
            current.direction,
            current.nativeAccountName,
            setup,
        ), identity)
    } }

    /** Bricht eine vorbereitete, noch nicht gestartete Zuordnung ab. */
    suspend fun cancelUnstarted(bindingId: String, generation: Long): Boolean =
        activationLock.withLock { withContext(Dispatchers.Default) {
            nativeReady()
            val binding = current(bindingId, generation)
            // Only a binding that has no provider and no operations yet can be cancelled this way.
            require(binding.phase == DavDevicePhase.PREPARING &&
                binding.provider == null &&
                binding.operations.isEmpty())
            bridge.requestStop(binding, DavDeviceStopAction.DELETE)
            bridge.finishStop(binding.id, executor())
        } }

    /** Setzt eine begonnene Aktivierung anhand des gespeicherten Setups fort. */
    suspend fun resume(
        bindingId: String,
        generation: Long,
    ): DavDeviceCalendarSeedResult = activationLock.withLock { withContext(Dispatchers.Default) {
        nativeReady()
        var binding = current(bindingId, generation)
        // An already active binding is reported as complete without doing any work.
        if (binding.phase == DavDevicePhase.ACTIVE) return@withContext DavDeviceCalendarSeedResult.Complete(binding)
        // Zero or several create operations both yield setup_missing, as does an empty payload
        // below.
        val create = binding.operations.singleOrNull {
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER
        } ?: return@withContext blocked("setup_missing")
        if (create.payloadReference.isEmpty()) return@withContext blocked("setup_missing")
        // Operations that were not applied or were suspended are not retried automatically; the
        // caller must retry explicitly.
        if (binding.operations.any {
                it.state == DavDeviceOperationState.NOT_APPLIED ||
                    it.state == DavDeviceOperationState.SUSPENDED
            }) return@withContext blocked("explicit_retry_required")
        // An interrupted dispatch is recovered first. The binding is then reloaded, because
        // recovery can change its operations and phase.
        if (create.state == DavDeviceOperationState.DISPATCHING) {
            bridge.recover(binding.id, create.id, executor())
            binding = current(bindingId, generation)
        }
        val identity = identity(binding)
        requireRights(identity, binding.direction)
        val setup = DavDeviceCalendarSetup.decode(create.payloadReference)
        // The stored owner decision is applied to the current identity again. The returned setup
        // is not kept, so here the call matters only for the checks it makes.
        identity.setup(
            setup.ownerAddress.takeIf { it.isNotEmpty() },
            setup.ownerAddress.isEmpty(),
            setup.maxReminders,
        )
        continueInitial(binding, identity)
    } }

    private suspend fun continueInitial(
        initial: DavDeviceBinding,
        identity: DavDeviceCalendarIdentity,
    ): DavDeviceCalendarSeedResult {
        // The binding is re-read so that a state change made by startCalendar or recovery is seen.
        var binding = current(initial.id, initial.generation)
        val operation = binding.operations.single {
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER
        }
        val administration = executor()
        when (operation.state) {
            // A prepared operation runs through the guarded executor; a false result from the
            // bridge means nothing was dispatched.
            DavDeviceOperationState.PREPARED -> if (!bridge.run(
                binding.id,
                operation.id,
                guardedExecutor(identity, administration),
            )) return blocked("operation_not_dispatched")
            // A dispatch already in progress is resumed with the identity revalidated before the
            // container work continues.
            DavDeviceOperationState.DISPATCHING -> if (!bridge.resumeContainerGuarded(
                binding.id,
                operation.id,
                administration,
                identityGuard(identity),
            )) return blocked("operation_not_dispatched")
            DavDeviceOperationState.CONFIRMED -> Unit
            else -> return blocked("explicit_retry_required")
        }
        // The state is reloaded after dispatch, because only a CONFIRMED create operation lets the
        // seed begin.
        binding = current(binding.id, binding.generation)
        val confirmed = binding.operations.single { it.id == operation.id }
        if (confirmed.state != DavDeviceOperationState.CONFIRMED) {
            return blocked("explicit_retry_required")
        }
        if (binding.phase == DavDevicePhase.ACTIVE) {
            return DavDeviceCalendarSeedResult.Complete(binding)
        }
        // After a confirmed create, any phase other than ACTIVE or SEEDING is treated as a broken
        // invariant and throws IllegalStateException.
        check(binding.phase == DavDevicePhase.SEEDING)
        // The seed gets a callback that revalidates the identity before it supplies the owner's
        // mailbox addresses.
        return DavDeviceCalendarSeed(
            bindings,
            deviceKey,
            source,
            originals,
            seedIdentity(identity),
            contents,
            writer,
        ).copy(binding.id, binding.generation)
    }

    private fun requireRights(identity: DavDeviceCalendarIdentity, direction: DavDeviceDirection) {
        // The message is a resource key and not readable text, matching the keys built by blocked.
        require(identity.permits(direction)) {
            "device.calendar.activation.collection_or_rights_unknown"
        }
    }

    /**
     * Both checks throw IllegalStateException with a bridge message key, so no binding is read or
     * changed without native calendar support and permission.
     */
    private suspend fun nativeReady() {
        check(containers.supported && containers.deviceKey == deviceKey) {
            "device.bridge.unavailable"
        }
        check(containers.hasPermission(DavDeviceKind.CALENDAR)) {
            "device.bridge.permission_missing"
        }
    }

    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        // A missing binding and a changed one are reported the same way, with
        // DavDeviceBindingChanged.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // Phases outside PREPARING, SEEDING and ACTIVE count as changed, so stopping or stopped
        // bindings are never continued.
        if (binding.source.deviceKey != deviceKey ||
            binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != generation ||
            binding.phase !in setOf(
                DavDevicePhase.PREPARING,
                DavDevicePhase.SEEDING,
                DavDevicePhase.ACTIVE,
            )
        ) throw DavDeviceBindingChanged()
        return binding
    }

    private suspend fun identity(binding: DavDeviceBinding): DavDeviceCalendarIdentity =
        source.identity(binding.id, binding.generation, readPrincipal)

    /** The container is created only while the calendar's identity is still the reviewed one. */
    private fun guardedExecutor(
        identity: DavDeviceCalendarIdentity,
        administration: DavDeviceContainerExecutor,
    ): DavDeviceExecutor = DavDeviceCalendarGuardedExecutor(identity, administration)

    /** Resuming an interrupted creation checks the identity first, as a fresh run would. */
    private fun identityGuard(identity: DavDeviceCalendarIdentity): suspend () -> Unit = { identity.revalidate() }

    /** The seed recognises the owner among attendees by the confirmed principal's addresses. */
    private fun seedIdentity(identity: DavDeviceCalendarIdentity): suspend (DavDeviceBinding) -> Set<String> = {
        identity.revalidate()
        identity.mailboxAddresses
    }

    /**
     * Reasons get a common prefix; for example "setup_missing" becomes
     * "device.calendar.activation.setup_missing".
     */
    private fun blocked(reason: String): DavDeviceCalendarSeedResult.Blocked =
        DavDeviceCalendarSeedResult.Blocked("device.calendar.activation.$reason")
}
