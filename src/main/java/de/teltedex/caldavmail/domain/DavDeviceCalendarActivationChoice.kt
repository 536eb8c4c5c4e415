/*
 * Pairs a device binding with the calendar identity chosen for activation.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarActivationChoice(
    val binding: DavDeviceBinding,
    val identity: DavDeviceCalendarIdentity,
)
