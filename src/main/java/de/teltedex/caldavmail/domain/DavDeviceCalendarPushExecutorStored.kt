package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarPushExecutorStored(
    private val push: DavDeviceCalendarPush,
    private val binding: DavDeviceBinding,
    private val operation: DavDeviceOperation
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The device calendar must still be at the revision the operation expects.
        val current = push.contents.inventory(binding)
        // Any difference, older or newer, rejects the push; this check only reads and never
        // writes.
        if (current.revision != operation.expectedProviderVersion) throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
    }
}
