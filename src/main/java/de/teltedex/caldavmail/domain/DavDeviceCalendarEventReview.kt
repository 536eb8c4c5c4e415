/*
 * Compares one mapped event's current row with its baseline, recording which parts changed.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarEventReview(
    val mapping: DavDeviceMapping,
    val baseline: DavDeviceCalendarNativeBaseline,
    val current: DavDeviceCalendarRow?,
    val changedFields: Set<String>,
    val attendeesChanged: Boolean,
    val remindersChanged: Boolean,
    val propertiesChanged: Boolean,
    val trackingOnly: Boolean,
    val legacyBaselineReconstructed: Boolean,
) {
    val deleted: Boolean
        get() = current == null || current["deleted"] == "1"
    /**
     * trackingOnly and legacyBaselineReconstructed do not count here. A missing row or a deleted
     * value of "1" alone makes this true.
     */
    val hasChanges: Boolean
        get() = deleted || changedFields.isNotEmpty() || attendeesChanged || remindersChanged || propertiesChanged
}
