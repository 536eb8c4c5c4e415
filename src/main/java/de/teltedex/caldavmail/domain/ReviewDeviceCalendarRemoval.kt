/*
 * Builds the removal target for a device calendar by reading its single provider row and checking
 * it against the identity held in the CalendarCollection. Every projected column is captured as a
 * string or null, and that map later becomes the set of expected values in the removal batch, so
 * the columns read here are the ones compared at deletion time. Mismatches and provider problems
 * are thrown as DeviceCalendarRemovalException.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract.Calendars

/**
 * Reads the device calendar behind [calendar] and returns a removal target holding its current snapshot,
 * provided it still matches the known account, owner and display name and is not marked deleted.
 */
internal suspend fun reviewDeviceCalendarRemoval(calendar: CalendarCollection): DeviceCalendarRemovalTarget {
    if (!AndroidDeviceCalendarGateway.hasPermission()) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.PERMISSION)
    }
    val uri = AndroidDeviceCalendarGateway.removalUri(calendar)
    val projection =
        arrayOf(
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE,
            Calendars.OWNER_ACCOUNT,
            Calendars.NAME,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.CALENDAR_ACCESS_LEVEL,
            Calendars.SYNC_EVENTS,
            Calendars._SYNC_ID,
            Calendars.DELETED,
        )
    try {
        // Exactly one row must come back: none, or a second one found by moveToNext, throws
        // CHANGED, while a null cursor from the resolver throws UNCONFIRMED.
        val snapshot =
            AndroidDeviceCalendarGateway.context.contentResolver.query(
                uri,
                projection,
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
                }
                projection
                    .mapIndexed { index, column ->
                        column to if (cursor.isNull(index)) null else cursor.getString(index)
                    }.toMap()
                    .also {
                        if (cursor.moveToNext()) {
                            throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
                        }
                    }
            } ?: throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNCONFIRMED)
        val accountName = snapshot[Calendars.ACCOUNT_NAME].orEmpty()
        val accountType = snapshot[Calendars.ACCOUNT_TYPE].orEmpty()
        // A blank owner falls back to the account name, so a null OWNER_ACCOUNT with account name
        // acct1 compares acct1 against sourceAccount.
        val ownerAccount = snapshot[Calendars.OWNER_ACCOUNT].orEmpty().ifBlank { accountName }
        // A blank display name is replaced by the fixed default before it is compared with the
        // collection's displayName.
        val displayName = snapshot[Calendars.CALENDAR_DISPLAY_NAME].orEmpty().ifBlank { "Android-Kalender" }
        val currentIdentity =
            accountType == calendar.sourceType &&
                ownerAccount == calendar.sourceAccount
        // Every column is read as text, so only the exact string 1 in DELETED counts as a deleted
        // calendar; a null DELETED passes.
        if (!currentIdentity || displayName != calendar.displayName || snapshot[Calendars.DELETED] == "1") {
            throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
        }
        // The target is validated once more here, and removeDeviceCalendar validates it again
        // before building its batch.
        return DeviceCalendarRemovalTarget(
            calendar = calendar,
            accountName = accountName,
            accountType = accountType,
            snapshot = snapshot,
        ).also { it.validate() }
    } catch (_: SecurityException) {
        // This catch covers the query as well as the checks, so a permission lost during the read
        // is also reported as PERMISSION.
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.PERMISSION)
    }
}
