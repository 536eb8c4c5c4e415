package de.teltedex.caldavmail.domain

/**
 * Writes one prepared device edit to the server: the proposed original replaces the resource only
 * while the server still holds the version the edit was prepared on and the device calendar is
 * still at the expected revision; the server's readback becomes the pushed result.
 */
internal class DavDeviceCalendarPushExecutor(private val push: DavDeviceCalendarPush) : DavDeviceExecutor {
    override suspend fun execute(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt {
        val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
        val context = payload.proposed.interpretationTimeZone
        val remote = push.remote(binding, operation) ?: return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        // The principal the edit was prepared for must still be the one the write goes out as.
        val identity = remote.principal()
        if (identity.principalUrl != payload.principalUrl ||
            identity.mailboxAddresses.map(String::lowercase).toSet() != payload.participantAddresses.map(String::lowercase).toSet()
        ) return DavDeviceReceipt.NotApplied("device.calendar.push_principal_changed")
        val current = remote.read(payload.resourceId, context)
        if (calendarMailEtagIdentity(current.etag) != calendarMailEtagIdentity(operation.expectedRemoteVersion)) {
            return DavDeviceReceipt.NotApplied("device.calendar.remote_changed")
        }
        val proposed = push.originals.load(payload.proposed)
        val written = try {
            remote.replace(current, proposed.text, context, DavDeviceCalendarPushExecutorStored(push, binding, operation))
        } catch (rejected: DavDeviceCalendarPushRejected) {
            return DavDeviceReceipt.NotApplied(rejected.reasonKey)
        }
        return pushed(payload, written) ?: error("device.calendar.push_readback_changed")
    }

    // A resource that already carries the proposed content counts as this push having happened.
    override suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt? {
        val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
        val remote = push.remote(binding, operation) ?: return null
        val observed = remote.readOrNull(payload.resourceId, payload.proposed.interpretationTimeZone) ?: return null
        if (calendarMailEtagIdentity(observed.etag) == calendarMailEtagIdentity(operation.expectedRemoteVersion)) return null
        return pushed(payload, observed)
    }

    private suspend fun pushed(payload: DavDeviceCalendarPushPayload, received: CalDavResource): DavDeviceReceipt? {
        validateDavDeviceCalendarResource(received)
        val proposed = push.originals.load(payload.proposed)
        if (!davCalendarOriginalReadbackMatches(proposed, received.icalendar, payload.participantAddresses)) return null
        val published = push.originals.publish(received.icalendar, payload.proposed)
        return DavDeviceReceipt.CalendarResourcePushed(payload.resourceId, published.reference, received.etag)
    }
}
