/*
 * Links a contact, by uid and name, to a vCard field kind and a date.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactDate
import de.teltedex.caldavmail.domain.VCardContactFieldKind

data class CalendarContactDate(
    val uid: String,
    val name: String,
    val kind: VCardContactFieldKind,
    val date: ContactDate,
)
