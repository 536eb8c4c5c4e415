/*
 * Signals a changed import as an IllegalStateException with no message.
 */
package de.teltedex.caldavmail.domain

class CalendarMailImportChanged : IllegalStateException()
