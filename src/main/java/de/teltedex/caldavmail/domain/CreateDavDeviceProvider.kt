/*
 * Creates the Android account and its one calendar or contacts-settings row for a DAV binding that
 * is still preparing, and returns the provider identity for it. The account comes from
 * checkBinding and is registered only when registeredAccount finds none. After that, the binding's
 * source kind decides whether a calendar or a contacts settings row is added. Each insert runs in
 * a batch behind an assert query that expects zero rows for the account, so an existing row makes
 * applyBatch throw instead of adding a duplicate. At the end, inspectLocked must report the
 * binding ready with the same provider.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import java.io.IOException
import java.util.TimeZone
import kotlinx.coroutines.sync.withLock

/**
 * The lock is shared with deleteDavDevice and inspectDavDevice, so creation, deletion and
 * inspection of containers never overlap within this process.
 */
suspend fun createDavDeviceProvider(binding: DavDeviceBinding, displayName: String, color: Int): DavDeviceProvider = AndroidDavDeviceContainers.lock.withLock {
    with(AndroidDavDeviceContainers) {
        // Only a PREPARING binding with no provider yet and a non-blank display name is accepted;
        // anything else throws IllegalArgumentException.
        require(binding.phase == DavDevicePhase.PREPARING && binding.provider == null && displayName.isNotBlank())
        val expected = checkBinding(binding)
        var account = registeredAccount(binding, expected)
        if (account == null) {
            val extras = Bundle().apply { putString("morga-dav-binding-id", binding.id) }
            // No password is stored, and the binding id goes into the account extras; a false
            // result means the account was not added.
            if (!accounts.addAccountExplicitly(expected, null, extras)) {
                // Another caller may have registered the account in the meantime.
                account = registeredAccount(binding, expected)
                check(account != null) { "DAV-Gerätekonto konnte nicht angelegt werden." }
            }
        }
        val provider = when (binding.source.kind) {
            DavDeviceKind.CALENDAR -> {
                var id = calendarId(binding, expected)
                if (id == null) {
                    val values = ContentValues().apply {
                        put(CalendarContract.Calendars.ACCOUNT_NAME, expected.name); put(CalendarContract.Calendars.ACCOUNT_TYPE, expected.type)
                        // CAL_SYNC1 holds the binding id, and deleteDavDevice matches on it
                        // together with _ID when it removes this calendar.
                        put(CalendarContract.Calendars.NAME, binding.id); put(CalendarContract.Calendars.CAL_SYNC1, binding.id)
                        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName); put(CalendarContract.Calendars.CALENDAR_COLOR, color)
                        // DAV_TO_DEVICE bindings get a read-only calendar; every other direction
                        // gets owner access.
                        put(CalendarContract.Calendars.OWNER_ACCOUNT, expected.name); put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) CalendarContract.Calendars.CAL_ACCESS_READ else CalendarContract.Calendars.CAL_ACCESS_OWNER)
                        put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
                        put(CalendarContract.Calendars.VISIBLE, 1); put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                    }
                    // The insert only applies while the account still has no calendar.
                    val operations = arrayListOf(
                        ContentProviderOperation.newAssertQuery(calendarUri(expected))
                            .withSelection("${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND ${CalendarContract.Calendars.ACCOUNT_NAME}=?", arrayOf(expected.type, expected.name))
                            .withExpectedCount(0).build(),
                        ContentProviderOperation.newInsert(calendarUri(expected)).withValues(values).build()
                    )
                    // If a calendar already exists for the account, the assert fails and
                    // applyBatch throws before inserting. The id is then read back through
                    // calendarId instead of being taken from the insert result.
                    resolver.applyBatch("com.android.calendar", operations)
                    id = calendarId(binding, expected)
                }
                check(id != null) { "DAV-Gerätekalender wurde nicht bestätigt." }
                DavDeviceProvider(expected.type, expected.name, id)
            }
            DavDeviceKind.ADDRESS_BOOK -> {
                val uri = contactUri(ContactsContract.Settings.CONTENT_URI, expected)
                val selection = "${ContactsContract.Settings.ACCOUNT_TYPE}=? AND ${ContactsContract.Settings.ACCOUNT_NAME}=?"
                val args = arrayOf(expected.type, expected.name)
                val settings = resolver.query(uri, arrayOf(ContactsContract.Settings.ACCOUNT_NAME), selection, args, null)
                    ?: throw IOException("Kontakteprovider lieferte keinen Kontozustand.")
                // use closes the cursor once the row count is read.
                val count = settings.use { it.count }
                // Zero rows means settings must be inserted, and one row means they already exist;
                // two or more fail here.
                check(count <= 1) { "Mehrere Kontakteinstellungen für dieselbe DAV-Bindung." }
                if (count == 0) {
                    resolver.applyBatch("com.android.contacts", arrayListOf(
                        ContentProviderOperation.newAssertQuery(uri).withSelection(selection, args).withExpectedCount(0).build(),
                        ContentProviderOperation.newInsert(uri).withValues(ContentValues().apply {
                            put(ContactsContract.Settings.ACCOUNT_NAME, expected.name)
                            put(ContactsContract.Settings.ACCOUNT_TYPE, expected.type)
                            put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
                            put(ContactsContract.Settings.SHOULD_SYNC, 1)
                        }).build()
                    ))
                }
                // An address book has no container id, so only the account is checked and only its
                // type and name go into the provider.
                check(registeredAccount(binding, expected) != null)
                DavDeviceProvider(expected.type, expected.name)
            }
        }
        // The provider built above must equal the one inspectLocked derives, or creation counts as
        // unconfirmed.
        check(inspectLocked(binding).let { it.ready && it.provider == provider }) { "Der DAV-Gerätebestand wurde nicht vollständig bestätigt." }
        provider
    }
}
