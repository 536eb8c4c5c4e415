/*
 * Passes the UI language and a reference instant straight to the domain lookup of contact time
 * zone choices.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.contactTimeZones

internal suspend fun loadContactTimeZones(
    language: String,
    referenceEpochMillis: Long,
): List<ContactTimeZoneChoice> = contactTimeZones(language, referenceEpochMillis)
