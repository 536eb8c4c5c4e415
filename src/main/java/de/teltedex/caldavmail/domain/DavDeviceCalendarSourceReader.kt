/*
 * Reads calendar resources for a DAV binding attached to a device and derives identity, reply
 * plans, checkpoints, remote write handles and inventories from them. Each public entry point
 * loads the binding from the encrypted store, validates its phase and generation, resolves the
 * stored account and its calendar collection, does its read, then re-reads the binding through
 * current and account. A binding or account that changed in the meantime therefore raises
 * DavDeviceBindingChanged or DavDeviceCalendarSourceChanged instead of returning stale data. Most
 * results also carry a checkCurrent closure that repeats that recheck later. A reader built by
 * forReconnect is limited to one DETACHED binding, and its prepareReply and remote fail their
 * checks.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The accounts and read parameters default to the stored accounts and the real CalDAV read, and
 * can be replaced by other suspend functions.
 */
class DavDeviceCalendarSourceReader(
    internal val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    internal val accounts: suspend () -> List<AccountDraft> = { loadStoredAccounts() },
    private val read: suspend (AccountDraft, CalendarCollection) -> List<CalDavResource> = { account, calendar ->
        readCalDavResources(account, calendar)
    },
) {
    // Only set for reconnect previews; restricts reads to the reviewed detached binding.
    private var detachedReview: DavDeviceCalendarReviewAccount? = null

    // A binding must always be a CALENDAR source for this deviceKey. With a review selection it
    // must also match the reviewed id, generation and source exactly and be DETACHED. Without one,
    // only the PREPARING, SEEDING, ACTIVE and SWITCHING phases pass, so a STOPPING or DETACHED
    // binding is refused.
    private fun allowed(binding: DavDeviceBinding): Boolean {
        val review = detachedReview
        return binding.source.kind == DavDeviceKind.CALENDAR &&
            binding.source.deviceKey == deviceKey &&
            if (review != null) {
                review.bindingId == binding.id &&
                    review.generation == binding.generation &&
                    review.source == binding.source &&
                    binding.phase == DavDevicePhase.DETACHED
            } else {
                binding.phase in setOf(
                    DavDevicePhase.PREPARING,
                    DavDevicePhase.SEEDING,
                    DavDevicePhase.ACTIVE,
                    DavDevicePhase.SWITCHING,
                )
            }
    }

    // Fetches the binding again by id and returns the fresh copy only when it is still allowed and
    // its generation, source, directions and connection source all equal the snapshot. A missing
    // binding or any difference throws DavDeviceBindingChanged.
    internal suspend fun current(expected: DavDeviceBinding): DavDeviceBinding {
        val current = bindings.get(expected.id) ?: throw DavDeviceBindingChanged()
        if (
            !allowed(current) ||
            current.generation != expected.generation ||
            current.source != expected.source ||
            current.direction != expected.direction ||
            current.pendingDirection != expected.pendingDirection ||
            current.calendarConnectionSource() != expected.calendarConnectionSource()
        ) throw DavDeviceBindingChanged()
        return current
    }

    // The account key comes from operationSource first, then from the review selection, then from
    // the binding's connection source. An operationSource may differ from the stored source only
    // in accountKey, and require enforces this. Exactly one stored account must carry the key; no
    // match or several matches both throw DavDeviceCalendarSourceChanged.
    internal suspend fun account(
        binding: DavDeviceBinding,
        operationSource: DavDeviceSource? = null,
    ): AccountDraft {
        val stored = binding.source
        val review = detachedReview
        val selectedKey = operationSource?.let {
            require(it.copy(accountKey = stored.accountKey) == stored)
            it.accountKey
        } ?: if (review != null) {
            require(review.source == stored)
            review.accountKey
        } else {
            binding.calendarConnectionSource().accountKey
        }
        return accounts().filter { it.accountKey() == selectedKey }.singleOrNull()
            ?: throw DavDeviceCalendarSourceChanged()
    }

    // One collection whose url equals the collectionId is returned as is. The fallback builds a
    // writable collection only for an account that lists no collections and whose calendarUrl is
    // the collectionId. Two collections with the same url, or a mismatch, throw.
    private fun calendar(source: DavDeviceSource, account: AccountDraft): CalendarCollection {
        val selected = account.calendarCollections.filter { it.url == source.collectionId }
        return when {
            selected.size == 1 -> selected.single()
            selected.isEmpty() &&
                account.calendarCollections.isEmpty() &&
                account.calendarUrl == source.collectionId -> CalendarCollection(
                url = source.collectionId,
                displayName = accountLabel(account),
                isWritable = true,
            )
            else -> throw IllegalArgumentException(
                "Die gebundene DAV-Sammlung gehört nicht zum gespeicherten Kalenderkonto.",
            )
        }
    }

    // Uses the default principal lookup; the overload below does the validation and rechecks.
    suspend fun identity(
        bindingId: String,
        generation: Long,
    ): DavDeviceCalendarIdentity = identity(
        bindingId,
        generation,
        { account, calendar -> readDefaultDavCalendarPrincipal(account, calendar) },
    )

    // Candidates are mail-capable accounts whose address or any alias equals the actor, ignoring
    // case.
    private fun replySender(
        available: List<AccountDraft>,
        preferredKey: String?,
        actor: String,
    ): AccountDraft {
        val matches = available.filter { draft ->
            draft.supportsMail() && (
                draft.emailAddress.equals(actor, ignoreCase = true) ||
                    draft.mailAliases.any { it.address.equals(actor, ignoreCase = true) }
            )
        }
        // The preferred account wins only if exactly one candidate has its key; otherwise a single
        // candidate is used, and zero or several raise the matching reason code.
        matches.singleOrNull { it.accountKey() == preferredKey }?.let { return it }
        return matches.singleOrNull() ?: throw DavDeviceCalendarReplyUnavailable(
            if (matches.isEmpty()) "reply_sender_missing" else "reply_sender_ambiguous",
        )
    }

    suspend fun prepareReply(
        bindingId: String,
        generation: Long,
        update: DavDeviceCalendarOriginalUpdate,
        revisionEpochMillis: Long,
        reader: AccountCalendarEventReader,
    ): Pair<String, DavCalendarReplyPlan?> {
        check(detachedReview == null) { "A reconnect preview cannot prepare writes" }
        // Without participation edits the text is returned unchanged and no reply plan is made.
        if (update.participationEdits.isEmpty()) return update.text to null
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(allowed(binding) && binding.generation == generation && update.source == binding.source)
        val account = account(binding)
        val collection = calendar(binding.source, account)
        // This first pass, with autoScheduling forced on, only finds out whether the text would
        // leave scheduling to the server.
        val unadvertised = prepareDavCalendarReplyScheduling(
            update.text,
            update.previous.interpretationTimeZone,
            autoScheduling = true,
        )
        // Server scheduling is used only if the first pass chose SERVER and the reader reports
        // auto-scheduling for this account and collection.
        val advertised =
            unadvertised.agent == DavCalendarReplyAgent.SERVER &&
                reader.supportsAutoScheduling(account, collection)
        // The second pass, run with the real flag, gives the final agent and text.
        val prepared = prepareDavCalendarReplyScheduling(
            update.text,
            update.previous.interpretationTimeZone,
            advertised,
        )
        // Participants are lowercased so case variants of one address count as one actor, and all
        // edits must share that single actor.
        val actors = update.participationEdits.values.map { it.participant.lowercase() }.toSet()
        require(actors.size == 1)
        // A sending mail account is needed only when the client itself schedules the reply.
        val sender = if (prepared.agent == DavCalendarReplyAgent.CLIENT) {
            replySender(accounts(), account.accountKey(), actors.single())
        } else null
        // The binding and account are checked again after the reads, so a plan for a changed
        // source is not returned.
        current(binding)
        if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
        // The sender account is looked up again by key and must still equal the earlier copy.
        sender?.let { expected ->
            val locked = accounts().filter { it.accountKey() == expected.accountKey() }.singleOrNull()
            if (locked != expected) throw DavDeviceCalendarSourceChanged()
        }
        // When the server schedules, the sender key is empty. The encode result is dropped; the
        // call only runs encoding before the plan is returned.
        return prepared.text to DavCalendarReplyPlan(
            update.participationEdits,
            prepared.agent,
            revisionEpochMillis,
            sender?.accountKey().orEmpty(),
        ).also { it.encode() }
    }

    // Checks the binding and resolves its account and collection now; the returned closure later
    // repeats the binding and account recheck.
    suspend fun localCheckpoint(
        bindingId: String,
        generation: Long,
    ): suspend () -> Unit {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(allowed(binding) && binding.generation == generation)
        val account = account(binding)
        calendar(binding.source, account)
        return {
            current(binding)
            if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
        }
    }

    // Runs on the Default dispatcher. The principal is read before the recheck, so a principal
    // read while the binding or account changed is discarded by the exception.
    suspend fun identity(
        bindingId: String,
        generation: Long,
        readPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
    ): DavDeviceCalendarIdentity =
        withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(allowed(binding) && binding.generation == generation)
            davDeviceCalendarCollectionIdentity(binding.source.collectionId)
            val account = account(binding)
            val collection = calendar(binding.source, account)
            val principal = readPrincipal(account, collection)
            current(binding)
            if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
            DavDeviceCalendarIdentity(
                source = binding.source,
                generation = binding.generation,
                principal = principal,
                preferredAddress = account.emailAddress,
                checkCurrent = {
                    current(binding)
                    if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
                },
            )
        }

    // Uses the default calendar event reader.
    suspend fun remote(
        bindingId: String,
        operation: DavDeviceOperation,
    ): DavDeviceCalendarRemote = remote(bindingId, operation, defaultCalendarEventReader())

    // Unlike the other entry points, this does not use allowed. It requires a CALENDAR binding for
    // this device that contains the operation, a push operation kind and the DISPATCHING state.
    suspend fun remote(
        bindingId: String,
        operation: DavDeviceOperation,
        reader: AccountCalendarEventReader,
    ): DavDeviceCalendarRemote = withContext(Dispatchers.Default) {
        check(detachedReview == null) { "A reconnect preview cannot dispatch or recover writes" }
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(
            deviceKey == binding.source.deviceKey &&
                binding.source.kind == DavDeviceKind.CALENDAR &&
                operation in binding.operations &&
                operation.kind in setOf(
                    DavDeviceOperationKind.PUSH_UPSERT,
                    DavDeviceOperationKind.PUSH_DELETE,
                    DavDeviceOperationKind.PUSH_CREATE,
                    DavDeviceOperationKind.PUSH_FOLLOWING,
                ) &&
                operation.state == DavDeviceOperationState.DISPATCHING,
        )
        davDeviceCalendarCollectionIdentity(binding.source.collectionId)
        // An explicit review source for the operation takes precedence over the binding's
        // connection source, and it selects the account.
        val operationSource = davCalendarExplicitReviewSource(binding, operation)
            ?: binding.calendarConnectionSource()
        val account = account(binding, operationSource)
        val collection = calendar(binding.source, account)

        // Re-reads the binding and verifies that the operation and its account are still current.
        suspend fun checkpoint(writing: Boolean, administrativeDelete: Boolean = false) {
            val current = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            if (
                current.source != binding.source ||
                (davCalendarExplicitReviewSource(current, operation)
                    ?: current.calendarConnectionSource()) != operationSource ||
                current.operations.singleOrNull { it.id == operation.id } != operation ||
                current.phase !in setOf(
                    DavDevicePhase.ACTIVE,
                    DavDevicePhase.STOPPING,
                    DavDevicePhase.SWITCHING,
                )
            ) {
                throw DavDeviceBindingChanged()
            }
            if (writing && !administrativeDelete) {
                // Recreation, reconnect-create and reconnect-update operations use their own write
                // rules. Any other write needs an ACTIVE binding with the operation's generation
                // and a direction other than DAV_TO_DEVICE.
                val mutationAllowed = when {
                    davCalendarRecreationOperation(current, operation) ->
                        davCalendarRecreationCanWrite(current, operation)
                    davCalendarReconnectCreateOperation(current, operation) ->
                        davCalendarReconnectCreateCanWrite(current, operation)
                    davCalendarReconnectUpdateOperation(current, operation) ->
                        davCalendarReconnectUpdateCanWrite(current, operation)
                    else -> current.phase == DavDevicePhase.ACTIVE &&
                        current.generation == operation.generation &&
                        current.direction != DavDeviceDirection.DAV_TO_DEVICE
                }
                if (!mutationAllowed) throw DavDeviceBindingChanged()
            }
            // An administrative delete is refused only when the binding's generation is older than
            // the operation's: binding generation 3 with operation generation 4 throws, while 5
            // with 4 passes.
            if (administrativeDelete && current.generation < operation.generation) {
                throw DavDeviceBindingChanged()
            }
            if (account(current, operationSource) != account) throw DavDeviceCalendarSourceChanged()
        }

        // A read-only check runs before the handle is built.
        checkpoint(writing = false)
        davCalendarRemoteHandle(
            reader = reader,
            account = account,
            collection = collection,
            operation = operation,
            source = this@DavDeviceCalendarSourceReader,
            bindingId = bindingId,
            expected = binding,
            operationSource = operationSource,
        )
    }

    suspend fun inventory(
        bindingId: String,
        generation: Long,
    ): DavDeviceCalendarSourceInventory = withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(allowed(binding) && binding.generation == generation)
            davDeviceCalendarCollectionIdentity(binding.source.collectionId)
            val account = account(binding)
            val collection = calendar(binding.source, account)
            val initial = read(account, collection)
            // At most 100,000 resources are accepted from one read.
            require(initial.size <= 100_000)
            val resources = initial.toList()
            // The binding is checked again right after the network read, before validation starts.
            current(binding)
            if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
            val members = mutableSetOf<String>()
            val identities = mutableSetOf<String>()
            var payloadBytes = 0L
            val context = calendarOriginalDefaultTimeZone()
            resources.forEach { resource ->
                coroutineContext.ensureActive()
                validateDavDeviceCalendarResource(resource)
                // add returns false for a member identity already seen, so duplicate hrefs fail
                // the require.
                require(
                    members.add(
                        davDeviceCalendarMemberIdentity(
                            binding.source.collectionId,
                            resource.href,
                        ),
                    )
                )
                // UTF-8 sizes of href, etag and iCalendar text are added up; the total may not
                // exceed 64 MiB, which is 67,108,864 bytes.
                payloadBytes += resource.href.encodeToByteArray().size.toLong() +
                    resource.etag.encodeToByteArray().size +
                    resource.icalendar.encodeToByteArray().size
                require(payloadBytes <= 64L * 1024L * 1024L)
                val componentUids = inspectCalendarOriginal(resource.icalendar, context)
                    .map { it.uid }
                    .toSet()
                // Each resource must hold components with exactly one UID, and that UID must not
                // appear in any other resource. For example, two resources carrying parts of the
                // same series are refused.
                require(componentUids.size == 1 && identities.add(componentUids.single())) {
                    "Mehrdeutige Ressourcen- oder Serienzuordnung."
                }
            }
            current(binding)
            if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
            // Rows are sorted by member identity so the digest does not depend on server order.
            // Each resource adds three fields: its member identity, its etag identity and a digest
            // of its iCalendar bytes.
            val rows = resources.sortedBy {
                davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href)
            }.flatMap { resource ->
                listOf(
                    davDeviceCalendarMemberIdentity(binding.source.collectionId, resource.href),
                    checkNotNull(calendarMailEtagIdentity(resource.etag)),
                    calendarOriginalDigest(resource.icalendar.encodeToByteArray()),
                )
            }
            // The revision hashes a versioned tag, the encoded source and all rows, so it changes
            // when any resource, etag or the source changes.
            val digest = calendarOriginalDigest(
                CollectionFields.encode(
                    "dav-source-inventory-v1",
                    binding.source.encode(),
                    *rows.toTypedArray(),
                )
                    .encodeToByteArray(),
            )
            DavDeviceCalendarSourceInventory(
                source = binding.source,
                generation = binding.generation,
                resources = resources,
                revision = digest,
                checkCurrent = {
                    current(binding)
                    if (account(binding) != account) throw DavDeviceCalendarSourceChanged()
                },
            )
        }

    companion object {
        /**
         * Sets the review selection right after construction, so every later call on this reader
         * is limited to the reviewed binding.
         */
        fun forReconnect(
            bindings: EncryptedDavDeviceBindings,
            deviceKey: String,
            accounts: suspend () -> List<AccountDraft>,
            selection: DavDeviceCalendarReviewAccount,
            read: suspend (AccountDraft, CalendarCollection) -> List<CalDavResource>,
        ): DavDeviceCalendarSourceReader = DavDeviceCalendarSourceReader(
            bindings, deviceKey, accounts, read,
        ).also { it.detachedReview = selection }
    }
}
