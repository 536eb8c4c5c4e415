/*
 * Adapts an AccountCalendarEventReader into a DavDeviceCalendarRemote for one account, calendar,
 * binding and device operation. Every remote read or write sits between invokeSuspendCheckpoint
 * calls, so a change to the binding or operation seen during a network call surfaces through the
 * checkpoint. principal() has to run before any write, because it fills the identity that
 * writeCheckpoint compares against. create and delete run writeCheckpoint as the reader's
 * pre-write hook, while replace calls it itself before writing. Binding or source change failures
 * on push checkpoints all become DavDeviceCalendarPushRejected with
 * "device.calendar.source_changed".
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal class DavDeviceCalendarSourceReaderRemote(
    private val eventReader: AccountCalendarEventReader,
    private val selectedAccount: AccountDraft,
    private val selectedCalendar: CalendarCollection,
    private val operation: DavDeviceOperation,
    private val sourceReader: DavDeviceCalendarSourceReader,
    private val bindingId: String,
    private val binding: DavDeviceBinding,
    private val operationSource: DavDeviceSource
) : DavDeviceCalendarRemote {
    /**
     * Identity from the last successful principal() call. It stays null until then, and
     * writeCheckpoint rejects every write while it is null.
     */
    private var verified: CalendarPrincipalIdentity? = null
    override suspend fun principal(): CalendarPrincipalIdentity {
        invokeSuspendCheckpoint(
            source = sourceReader,
            bindingId = bindingId,
            binding = binding,
            operation = operation,
            operationSource = operationSource,
            account = selectedAccount,
            pushActive = false
        )
        // The identity is stored only after the second checkpoint returns, so a checkpoint failure
        // leaves any earlier verified value unchanged.
        val identity = eventReader.loadPrincipalIdentity(selectedAccount, selectedCalendar)
        invokeSuspendCheckpoint(
            source = sourceReader,
            bindingId = bindingId,
            binding = binding,
            operation = operation,
            operationSource = operationSource,
            account = selectedAccount,
            pushActive = false
        )
        verified = identity
        return identity
    }

    override suspend fun read(resourceId: String, context: String): CalDavResource = resourceId.also {
        // Called only for the check it performs on the id against the binding's collection. The
        // returned value is discarded, and the call runs before any checkpoint or remote access.
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it)
    }.let {
        invokeSuspendCheckpoint(
            source = sourceReader,
            bindingId = bindingId,
            binding = binding,
            operation = operation,
            operationSource = operationSource,
            account = selectedAccount,
            pushActive = false
        )
        // Same flow as readOrNull below. The only difference is readOriginalResource here versus
        // findOriginalResource, whose result may be null.
        eventReader.readOriginalResource(
            selectedAccount, selectedCalendar, resourceId, context
        ).also {
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = false
            )
        }
    }

    override suspend fun readOrNull(resourceId: String, context: String): CalDavResource? = resourceId.also {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it)
    }.let {
        invokeSuspendCheckpoint(
            source = sourceReader,
            bindingId = bindingId,
            binding = binding,
            operation = operation,
            operationSource = operationSource,
            account = selectedAccount,
            pushActive = false
        )
        eventReader.findOriginalResource(
            selectedAccount, selectedCalendar, resourceId, context
        ).also {
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = false
            )
        }
    }

    override suspend fun create(
        resourceId: String,
        proposal: String,
        context: String,
        beforeWrite: suspend () -> Unit
    ): CalDavResource = require(operation.kind in setOf(DavDeviceOperationKind.PUSH_CREATE,DavDeviceOperationKind.PUSH_FOLLOWING)).let {
        resourceId.also {
            davDeviceCalendarMemberIdentity(binding.source.collectionId, it)
        }.let {
            try {
                // The pre-write checkpoint runs with pushActive = true, while the checkpoint after
                // the write uses false.
                invokeSuspendCheckpoint(
                    source = sourceReader,
                    bindingId = bindingId,
                    binding = binding,
                    operation = operation,
                    operationSource = operationSource,
                    account = selectedAccount,
                    pushActive = true
                )
            } catch (failure: DavDeviceBindingChanged) {
                // Both change failures map to the same rejection code, so callers see one reason
                // whatever kind of change was detected.
                throw DavDeviceCalendarPushRejected(
                    "device.calendar.source_changed"
                )
            } catch (failure: DavDeviceCalendarSourceChanged) {
                throw DavDeviceCalendarPushRejected(
                    "device.calendar.source_changed"
                )
            }
            // The calendar is passed with isWritable forced to true. Write rights are instead
            // re-checked in writeCheckpoint from the freshly loaded collectionWritable, just
            // before the reader writes.
            eventReader.createOriginalResource(
                selectedAccount, selectedCalendar.copy(isWritable = true),
                resourceId, proposal, context,
                beforeCreate = {
                    writeCheckpoint(beforeWrite)
                }
            ).also {
                invokeSuspendCheckpoint(
                    source = sourceReader,
                    bindingId = bindingId,
                    binding = binding,
                    operation = operation,
                    operationSource = operationSource,
                    account = selectedAccount,
                    pushActive = false
                )
            }
        }
    }

    override suspend fun delete(
        expected: CalDavResource,
        context: String,
        beforeWrite: suspend () -> Unit
    ) = expected.also {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href)
    }.let {
        // A following push may only delete the new resource it created itself, while compensating.
        val administrative = if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
            // The require needs all four conditions. The phase must be COMPENSATING, newResult
            // must be non-null, the href must match the intent's newResourceId under member
            // identity, and the etag must match newVersion under etag identity. A PUSH_FOLLOWING
            // in any other phase fails here, before any checkpoint.
            DavCalendarFollowingPayload.decode(operation.payloadReference).let { payload ->
                require(
                    payload.phase == DavCalendarFollowingPhase.COMPENSATING && payload.newResult != null &&
                        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == davDeviceCalendarMemberIdentity(binding.source.collectionId, payload.intent.newResourceId) &&
                        calendarMailEtagIdentity(it.etag) == calendarMailEtagIdentity(payload.newVersion)
                )
            }
            true
        } else {
            false
        }
        try {
            // administrative is forwarded both here and to the pre-delete hook, so the checkpoint
            // can tell a compensating delete from an ordinary push.
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = true,
                administrativeDelete = administrative
            )
        } catch (failure: DavDeviceBindingChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        } catch (failure: DavDeviceCalendarSourceChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
        eventReader.deleteOriginalResource(
            selectedAccount,
            selectedCalendar.copy(isWritable = true),
            it,
            context
        ) { writeCheckpoint(beforeWrite, administrative) }
        // Runs only after the reader's delete returns. Its result is the value of the whole let
        // block and so of delete.
        invokeSuspendCheckpoint(
            source = sourceReader,
            bindingId = bindingId,
            binding = binding,
            operation = operation,
            operationSource = operationSource,
            account = selectedAccount,
            pushActive = false
        )
    }

    override suspend fun replace(
        expected: CalDavResource,
        replacement: String,
        context: String,
        beforeWrite: suspend () -> Unit
    ): CalDavResource = expected.also {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href)
    }.let {
        // Unlike create and delete, replace runs the full write check before calling the reader
        // rather than as a reader hook. That check covers the principal, rights, the reply sender
        // and the caller's beforeWrite.
        writeCheckpoint(beforeWrite)
        // reply is true only for a PUSH_UPSERT whose decoded payload carries a reply. In that case
        // the extra true argument is passed to replaceOriginalResource.
        val reply = operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            DavDeviceCalendarPushPayload.decode(operation.payloadReference).reply != null
        (
            if (!reply) eventReader.replaceOriginalResource(
                selectedAccount, selectedCalendar.copy(isWritable = true),
                expected, replacement, context
            ) else eventReader.replaceOriginalResource(
                selectedAccount, selectedCalendar.copy(isWritable = true),
                expected, replacement, context, true
            )
        ).also {
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = false
            )
        }
    }

    // Re-checks principal, rights and reply sender right before the actual write.
    private suspend fun writeCheckpoint(beforeWrite: suspend () -> Unit, administrativeDelete: Boolean = false) {
        try {
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = true,
                administrativeDelete = administrativeDelete
            )
            // The identity is reloaded from the server on every write instead of reusing verified,
            // so rights revoked since principal() are detected.
            val identity = eventReader.loadPrincipalIdentity(selectedAccount, selectedCalendar)
            val before = verified
            if (before == null || identity.principalUrl != before.principalUrl) throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
            // Addresses are lowercased into sets, so order, case and duplicates are ignored. For
            // example, ["A@x", "a@x"] and ["a@x"] compare equal.
            val now = identity.mailboxAddresses.map { it.lowercase() }.toSet()
            val start = before.mailboxAddresses.map { it.lowercase() }.toSet()
            // collectionIsCalendar and collectionWritable must be exactly true, so a null value
            // rejects as well.
            if (now != start || identity.collectionIsCalendar != true || identity.collectionWritable != true) throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
            // The payload is decoded only for PUSH_UPSERT. For other kinds reply is null and both
            // agent checks below are skipped.
            val payload = operation.takeIf { it.kind == DavDeviceOperationKind.PUSH_UPSERT }?.let {
                DavDeviceCalendarPushPayload.decode(it.payloadReference)
            }
            val reply = payload?.reply
            if (reply?.agent == DavCalendarReplyAgent.SERVER) {
                // CancellationException is rethrown so coroutine cancellation is not turned into a
                // rejection. Any other failure of the capability query becomes
                // "device.calendar.sync_unavailable".
                val supported = try {
                    eventReader.supportsAutoScheduling(
                        selectedAccount, selectedCalendar
                    )
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    throw DavDeviceCalendarPushRejected("device.calendar.sync_unavailable")
                }
                if (!supported) throw DavDeviceCalendarPushRejected("device.calendar.reply_scheduling_changed")
            }
            if (reply?.agent == DavCalendarReplyAgent.CLIENT) {
                // singleOrNull rejects both when no account matches the reply's mail account key
                // and when several do.
                val sender = sourceReader.accounts()
                    .singleOrNull { accountKey(it) == reply.mailAccountKey }
                    ?: throw DavDeviceCalendarPushRejected("device.calendar.reply_sender_missing")
                // The sender must support mail, and the reply actor must equal its primary address
                // or one of its aliases, ignoring case.
                if (!supportsMail(sender) || (
                        !sender.emailAddress.equals(reply.actor, true) &&
                        sender.mailAliases.none { it.address.equals(reply.actor, true) }
                    )
                ) throw DavDeviceCalendarPushRejected("device.calendar.reply_sender_missing")
            }
            // The caller's hook runs only after every check passes. The checkpoint after it
            // catches changes made while the hook ran, before the reader writes.
            beforeWrite()
            invokeSuspendCheckpoint(
                source = sourceReader,
                bindingId = bindingId,
                binding = binding,
                operation = operation,
                operationSource = operationSource,
                account = selectedAccount,
                pushActive = true,
                administrativeDelete = administrativeDelete
            )
        } catch (failure: DavDeviceBindingChanged) {
            // These catches cover the whole block, including beforeWrite. Only the two change
            // failures are translated, and any other exception propagates unchanged.
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        } catch (failure: DavDeviceCalendarSourceChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
    }

}
