/*
 * Decides whether a device-calendar push operation is waiting for its reply handoff, has become an
 * inactive reply, or is making a valid change to the handed-off state, and builds the reply mail
 * draft. The three predicates run every check inside runCatching, so a failed require, a missing
 * reply or a payload that cannot be decoded yields false instead of an exception.
 * prepareDavCalendarDeviceReply projects the document, maps each plan edit to its original
 * component, renders the MIME through prepareDavCalendarReplyMime and addresses the organizer of
 * one selected event.
 */
package de.teltedex.caldavmail.domain

/**
 * Prefixes the operation id, so operation "op1" becomes "device:op1"; the mail id is derived from
 * this string.
 */
internal fun davCalendarReplyMailOperation(operationId: String): String =
    "device:$operationId"

internal fun davCalendarReplyHandoffPending(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // Reconnect updates qualify as well as user changes; any other kind, origin or state makes
    // require throw, which becomes false.
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (
                operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, operation)
                ) &&
            operation.state == DavDeviceOperationState.CONFIRMED,
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    // A payload from a different source, or one with no reply, counts as not pending.
    payload.source == binding.source && payload.reply?.handoffPending == true
}.getOrDefault(false)

internal fun davCalendarReplyInactive(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            operation.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            operation.state == DavDeviceOperationState.NOT_APPLIED,
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    // A reply counts as inactive only when the operation was not applied and its payload has no
    // keep request and no result.
    payload.source == binding.source &&
        payload.keepRequestId.isEmpty() &&
        payload.result == null &&
        payload.reply != null
}.getOrDefault(false)

internal fun prepareDavCalendarDeviceReply(
    plan: DavCalendarReplyPlan,
    document: CalendarOriginalDocument,
    participants: Set<String>,
    schemaVersion: Int,
    operationId: String,
): MailDraft {
    // Only client-agent plans that have not yet been handed off can be turned into a mail.
    require(plan.agent == DavCalendarReplyAgent.CLIENT && !plan.handedOff)
    val projected = projectDavDeviceCalendarDocument(
        document,
        participants,
        schemaVersion,
    )
    val projectedByKey = projected.associateBy(DavDeviceProjectedCalendarEvent::entityKey)
    // getValue throws when an edit key has no projected event.
    val selected = plan.edits.keys.map {
        projectedByKey.getValue(it).originalComponent
    }.distinct()
    // Rejects two edits that resolve to the same original component, for example two keys giving
    // one distinct component, so the size is 1 against 2.
    require(selected.size == plan.edits.size)
    // false sorts before true, so events without an originalStart come first and ties are ordered
    // by key.
    val sorted = plan.edits.entries.sortedWith(
        compareBy<Map.Entry<String, DavCalendarParticipationEdit>>(
            { key -> projectedByKey.getValue(key.key).originalStart != null },
            { key -> key.key },
        ),
    )
    val parts = sorted.map {
        DavCalendarReplyPart(
            selectDavCalendarReplyComponent(
                document.text,
                projectedByKey.getValue(it.key).originalComponent,
                document.reference.interpretationTimeZone,
            ),
            it.value.answer,
        )
    }
    val id = calendarReplyMailId(davCalendarReplyMailOperation(operationId))
    val mime = prepareDavCalendarReplyMime(
        plan.actor,
        parts,
        id,
        document.reference.interpretationTimeZone,
    )
    // selected keeps the order of plan.edits, not the sorted order; the event at the first
    // component's index supplies the recipient.
    val organizer = readEvents(document)[document.components.indexOf(selected.first())]
        .organizer
    return MailDraft(
        id = id,
        accountKey = plan.mailAccountKey,
        to = organizer,
        subject = mime.first,
        body = "Terminantwort aus dem Gerätekalender",
        remoteMailboxId = "@calendar",
        encodedMime = mime.second,
        fromAlias = plan.actor,
    )
}

/**
 * A transition is valid only if next equals old except for its payloadReference.
 */
internal fun davCalendarReplyHandoffTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = runCatching {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            old.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (
                old.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectUpdateOperation(binding, old)
                ) &&
            old.state == DavDeviceOperationState.CONFIRMED &&
            old.copy(payloadReference = next.payloadReference) == next,
    )
    val before = DavDeviceCalendarPushPayload.decode(old.payloadReference)
    val after = DavDeviceCalendarPushPayload.decode(next.payloadReference)
    val reply = requireNotNull(before.reply)
    require(
        before.source == binding.source &&
            before.result != null &&
            reply.handoffPending &&
            after.reply == reply.copy(handedOff = true),
    )
    // Restoring the old reply and re-encoding must reproduce the old payload exactly, so handedOff
    // is the only field that changed.
    after.copy(reply = reply).encode() == old.payloadReference
}.getOrDefault(false)
