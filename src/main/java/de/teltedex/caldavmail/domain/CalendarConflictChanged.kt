/*
 * Exception telling the user that a calendar conflict changed and must be rechecked.
 */
package de.teltedex.caldavmail.domain

internal class CalendarConflictChanged :
    IllegalArgumentException("Der Konflikt hat sich geändert. Bitte die aktuelle Fassung erneut prüfen.")
