package de.teltedex.caldavmail.domain

/** The contact-date kind an Android Event row holds for this property; null for any other property. */
fun androidDateKind(property: VCardProperty): VCardContactFieldKind? = when (property.name) {
    "BDAY" -> VCardContactFieldKind.BDAY
    "ANNIVERSARY", "X-ANNIVERSARY" -> VCardContactFieldKind.ANNIVERSARY
    else -> null
}

/** True for a contact date that carries a value (not the text form) an Event row could take. */
fun hasAndroidContactDateValue(property: VCardProperty): Boolean =
    androidDateKind(property) != null && property.value.isNotBlank() &&
        !property.header.contains("VALUE=text", ignoreCase = true)

/**
 * True for a contact date an Event row cannot hold as it is: a text date, one that is no calendar
 * day, or one with a time (Android keeps the day only), so the device copy leaves it out.
 */
fun isUnprojectableAndroidDate(property: VCardProperty): Boolean =
    androidDateKind(property) != null && (
        !hasAndroidContactDateValue(property) || 'T' in property.value || parseContactDate(property.value) == null
    )
