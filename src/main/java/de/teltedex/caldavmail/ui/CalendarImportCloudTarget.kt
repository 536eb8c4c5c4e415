/*
 * When enabled is false, userId is null; when true, userId is nonblank.
 */
package de.teltedex.caldavmail.ui

data class CalendarImportCloudTarget(
    val enabled: Boolean,
    val userId: String?,
)
