/*
 * Restarts a push-delete by calling delete.start with the stored binding id and operation id,
 * returning its result unchanged.
 */
package de.teltedex.caldavmail.domain

private class DavDeviceCalendarPushDeleteResume(
    private val delete: DavDeviceCalendarPushDelete,
    private val id: String,
    private val opId: String
) : suspend () -> DavDeviceCalendarPushDeleteResult {
    override suspend operator fun invoke(): DavDeviceCalendarPushDeleteResult = delete.start(id, opId)
}
