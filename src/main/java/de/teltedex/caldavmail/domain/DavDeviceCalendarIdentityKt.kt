/*
 * Loads the principal identity for an account's calendar collection through the default calendar
 * event reader.
 */
@file:JvmName("DavDeviceCalendarIdentityKt")

package de.teltedex.caldavmail.domain

internal suspend fun readDefaultDavCalendarPrincipal(
    account: AccountDraft,
    calendar: CalendarCollection,
): CalendarPrincipalIdentity = defaultCalendarEventReader().loadPrincipalIdentity(account, calendar)
