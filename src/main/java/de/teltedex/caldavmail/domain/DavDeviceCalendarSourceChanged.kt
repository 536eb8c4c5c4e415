/*
 * Signals that the calendar account changed after being fetched.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarSourceChanged : IllegalStateException("Das Kalenderkonto wurde seit dem Abruf geändert.")
