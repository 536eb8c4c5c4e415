/*
 * Checks against a CalDAV test server that a freshly activated two-way device calendar has nothing
 * kept back, and that stopping its account with DELETE takes the calendar and its binding. setUp
 * runs before the test and prepares the key store, the calendar provider under
 * CalendarContract.AUTHORITY, the storage context, a fixed ANDROID_ID and calendar permissions.
 * The test body then builds the domain objects over one shared bindings store and device key and
 * uses them in order: prepare, activate, recoverKept, stopAccount. deviceCalendars reads the
 * provider through the same resolver as a plain row count.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.app.Application
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarSync
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import kotlinx.coroutines.runBlocking
import morga.calendar.CalendarProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * D3 against radicale and the calendar provider stand-in: with nothing kept back, recovering kept
 * changes reports none; removing the account with DELETE takes its device calendar and binding.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarAccountRemovalTest {
    /**
     * Robolectric's application for this test, whose resolver, permissions and context the setup
     * and the checks share.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Routes resolver calls for the calendar authority, such as the Calendars query in
        // deviceCalendars, to CalendarProviderStandIn.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, AUTHORITY)
        AndroidStorageEnvironment.context = app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Granted up front, so the provider work done during activation and deletion runs with
        // calendar access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    /**
     * Counts every calendar row with no selection, whatever its account; use closes the cursor,
     * and !! fails the test if the query returns null.
     */
    private fun deviceCalendars(): Int =
        app.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), null, null, null)!!.use { it.count }

    @Test
    fun removingTheAccountTakesItsDeviceCalendar() = runBlocking {
        // use closes the server when the block ends, also when an assertion fails.
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            val url = dav.url("cal")
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
            defaultAccountStore().save(account)
            val bindings = defaultDavDeviceBindings()
            val device = defaultDavDeviceContainers().deviceKey
            val originals = CalendarOriginalDocuments(platformSecureTextStorage())
            val activation = DavDeviceCalendarActivation(bindings, device, originals)
            val choice = activation.prepare(DavDeviceSource(device, DavDeviceKind.CALENDAR, accountKey(account), url), DavDeviceDirection.BOTH)
            // Any seed result other than Complete makes the cast throw and fails the test.
            val binding = (activation.activate(choice, unknownOwnerConfirmed = true) as DavDeviceCalendarSeedResult.Complete).binding
            // One row after activation shows that it created a single device calendar.
            assertEquals(1, deviceCalendars())
            val source = DavDeviceCalendarSourceReader(bindings, device)
            // A binding that has only just been seeded has kept no changes, so recovering them
            // returns an empty list.
            assertTrue(DavDeviceCalendarSync(bindings, device, source, originals).recoverKept(binding.id).isEmpty())

            // stopAccount reports success as true; DELETE with confirmedDeletion set removes the
            // device copy rather than keeping it.
            assertTrue(DavDeviceCalendarManagement(bindings, device).stopAccount(accountKey(account), DavDeviceStopAction.DELETE, confirmedDeletion = true))
            assertEquals(0, deviceCalendars())
            // The binding list for this device is empty too, so the removal cleans up both the
            // provider and the bindings store.
            assertTrue(bindings.list(device).isEmpty())
        }
    }
}
