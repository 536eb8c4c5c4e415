/*
 * Deletes a stopping binding's device data and then its account, and checks after each step that
 * the data is gone. Calendars are removed as a single row, while address books lose every raw
 * contact of the account and then the settings row. It finishes only when inspectLocked reports
 * the binding absent.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract
import android.provider.ContactsContract
import java.io.IOException
import kotlinx.coroutines.sync.withLock

suspend fun deleteDavDevice(binding: DavDeviceBinding): Unit = AndroidDavDeviceContainers.lock.withLock {
    with(AndroidDavDeviceContainers) {
        // Only a STOPPING binding whose stop action is DELETE may be deleted.
        require(binding.phase == DavDevicePhase.STOPPING && binding.stopAction == DavDeviceStopAction.DELETE)
        val expected = checkBinding(binding)
        registeredAccount(binding, expected)
        when (binding.source.kind) {
            DavDeviceKind.CALENDAR -> {
                // Matching both _ID and the binding id in CAL_SYNC1 limits the delete to this
                // binding's calendar; without a calendar, nothing is deleted.
                calendarId(binding, expected)?.let { id ->
                    resolver.delete(calendarUri(expected), "${CalendarContract.Calendars._ID}=? AND ${CalendarContract.Calendars.CAL_SYNC1}=?", arrayOf(id.toString(), binding.id))
                }
                check(calendarId(binding, expected) == null) { "DAV-Gerätekalender wurde nicht entfernt." }
            }
            DavDeviceKind.ADDRESS_BOOK -> {
                val uri = contactUri(ContactsContract.RawContacts.CONTENT_URI, expected)
                val selection = "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=?"
                val args = arrayOf(expected.type, expected.name)
                resolver.delete(uri, selection, args)
                // The requery confirms that no raw contact is left before the settings row is
                // dropped.
                val remaining = resolver.query(uri, arrayOf(ContactsContract.RawContacts._ID), selection, args, null)
                    ?: throw IOException("Entfernen des Geräteadressbuchs wurde nicht bestätigt.")
                val count = remaining.use { it.count }
                check(count == 0) { "DAV-Gerätekontakte sind noch vorhanden." }
                resolver.delete(contactUri(ContactsContract.Settings.CONTENT_URI, expected), "${ContactsContract.Settings.ACCOUNT_TYPE}=? AND ${ContactsContract.Settings.ACCOUNT_NAME}=?", args)
            }
        }
        // The account is removed only once its data is gone, and a false result fails the check.
        registeredAccount(binding, expected)?.let { check(accounts.removeAccountExplicitly(it)) { "Das leere DAV-Gerätekonto wurde nicht entfernt." } }
        check(registeredAccount(binding, expected) == null)
        check(inspectLocked(binding).absent)
    }
}
