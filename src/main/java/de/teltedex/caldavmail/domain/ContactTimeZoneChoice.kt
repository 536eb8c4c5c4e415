/*
 * Holds a time zone's id, display label and formatted UTC offset.
 */
package de.teltedex.caldavmail.domain

data class ContactTimeZoneChoice(val id: String, val label: String, val offset: String)
