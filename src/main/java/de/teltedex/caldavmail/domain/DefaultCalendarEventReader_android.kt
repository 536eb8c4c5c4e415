/*
 * Hands out the Jvm implementations of the event reader, invitation responder and calendar mail
 * gateway.
 */
package de.teltedex.caldavmail.domain

fun defaultCalendarEventReader(): AccountCalendarEventReader = JvmAccountCalendarEventReader()

fun defaultInvitationResponder(): AccountInvitationResponder = JvmAccountInvitationResponder()

fun defaultCalendarMailGateway(): CalendarMailGateway = JvmCalendarMailGateway()
