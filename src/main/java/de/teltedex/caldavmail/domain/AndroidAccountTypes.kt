/*
 * Builds Android account type strings from the running package name and recognises types under any
 * of the listed namespaces, each by exact suffix match.
 */
package de.teltedex.caldavmail.domain

internal const val MorgaAndroidApplicationId = "de.example.morga"

/**
 * The checks below accept all four namespaces, while the getters produce types only for the
 * current package.
 */
private val managedAndroidNamespaces = setOf(
    MorgaAndroidApplicationId,
    "$MorgaAndroidApplicationId.calendartest",
    "$MorgaAndroidApplicationId.originaltest",
    "$MorgaAndroidApplicationId.davdevicetest",
)

/**
 * Recomputed on every read, so package de.example.morga gives de.example.morga.addressbook.
 */
internal val MORGA_CONTACT_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.addressbook"

internal val DAV_DEVICE_CALENDAR_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.dav.calendar"

internal val DAV_DEVICE_CONTACT_ACCOUNT_TYPE: String
    get() = "${androidAccountNamespace()}.dav.addressbook"

/**
 * Exact match only: de.example.morga.calendartest.addressbook passes, but
 * de.example.morga.dav.addressbook does not.
 */
internal fun isMorgaPublishedContactType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.addressbook" }

internal fun isMorgaDavContactType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.dav.addressbook" }

internal fun isMorgaDavCalendarType(type: String): Boolean =
    managedAndroidNamespaces.any { type == "$it.dav.calendar" }
