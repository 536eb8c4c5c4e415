package de.teltedex.caldavmail.domain

/**
 * The device's calendars come from Android's calendar provider.
 */
fun defaultDeviceCalendarGateway(): DeviceCalendarGateway = AndroidDeviceCalendarGateway
