/*
 * Uses the field's declared value type, falling back to "utc-offset" for legacy fields and to
 * "text" otherwise.
 */
package de.teltedex.caldavmail.domain

fun contactTimeZoneValueType(field: VCardContactField, legacy: Boolean) =
    field.valueType ?: if (legacy) "utc-offset" else "text"
