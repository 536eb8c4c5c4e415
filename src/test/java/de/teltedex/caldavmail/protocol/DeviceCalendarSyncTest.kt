/*
 * Checks a two-way device calendar copy against a radicale server and the calendar provider
 * registered in setUp. One server event is seeded into the device copy. A device rename and a new
 * server event are then exchanged in one forced runtime round. After the binding's direction is
 * switched to DAV_TO_DEVICE, a further device rename must leave the server's titles as they were.
 * setUp prepares the keystore, the provider, the storage context, a fixed ANDROID_ID and the
 * calendar permissions before each test. deviceTitles and editOnDevice read and rename events
 * through the content resolver, matching events by title.
 */
package de.teltedex.caldavmail.protocol

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Events
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultPreferencesStore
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
 * D2 against radicale and the calendar provider stand-in: a calendar's device copy takes a device
 * edit to the server and a server event to the device while the direction is BOTH; after the
 * switch to DAV_TO_DEVICE a device edit no longer reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarSyncTest {
    /**
     * Robolectric's application; its content resolver carries every device-side read and write in
     * this class.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Registers the provider under CalendarContract's authority, so Events.CONTENT_URI reads
        // and writes made through the resolver reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, AUTHORITY)
        AndroidStorageEnvironment.context = app
        // Fixes ANDROID_ID to a known value before any device binding or device key is created.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Grants both calendar permissions that the device-side reads and writes of the copy ask
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    /**
     * Maps each live event row's _ID to its title, skipping rows flagged deleted. Two events with
     * the same title therefore stay as two entries, because the keys are IDs. The query result is
     * asserted non-null, and use closes the cursor.
     */
    private fun deviceTitles(): Map<Long, String> =
        app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE), "deleted=0", null, null)!!
            .use { c -> buildMap { while (c.moveToNext()) put(c.getLong(0), c.getString(1)) } }

    private fun editOnDevice(title: String, next: String) {
        // single throws unless exactly one live event carries the title, so a rename aimed at a
        // missing or duplicated title fails the test at once.
        val id = deviceTitles().entries.single { it.value == title }.key
        // Writes only TITLE to the row addressed by its ID, leaving its other columns as they
        // were.
        app.contentResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), ContentValues().apply { put(Events.TITLE, next) }, null, null)
    }

    @Test
    fun deviceCopyFollowsTheChosenDirection() = runBlocking {
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            val url = dav.url("cal")
            val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
            // A fixed epoch-millisecond start keeps the event window independent of the clock;
            // 3_600_000 ms is one hour, so the seeded event lasts an hour.
            val start = 1_800_000_000_000L
            CalDavEventWriter().create(settings, url, "Planung", "Raum 1", start, start + 3_600_000L)
            // Reads the server from one day before start to one day after (86_400_000 ms each way)
            // and keeps the titles as a set, so order and duplicates do not matter.
            fun serverTitles() = CalDavEventReader().load(settings, url, start - 86_400_000L, start + 86_400_000L).map { it.title }.toSet()
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
            // The account is stored before prepare, whose source names it by accountKey(account).
            defaultAccountStore().save(account)
            val bindings = defaultDavDeviceBindings()
            val device = defaultDavDeviceContainers().deviceKey
            val originals = CalendarOriginalDocuments(platformSecureTextStorage())
            val activation = DavDeviceCalendarActivation(bindings, device, originals)
            // prepare takes the source (this device, kind CALENDAR, the account's key, the
            // collection URL) with direction BOTH; activate then seeds the device copy from that
            // choice.
            val choice = activation.prepare(DavDeviceSource(device, DavDeviceKind.CALENDAR, accountKey(account), url), DavDeviceDirection.BOTH)
            val seeded = activation.activate(choice, unknownOwnerConfirmed = true)
            assertTrue(seeded is DavDeviceCalendarSeedResult.Complete)
            // After seeding, the device holds exactly the server's single event.
            assertEquals(setOf("Planung"), deviceTitles().values.toSet())

            // Both sides change before a single round: the device renames the seeded event, and
            // the server gains an event from two to three hours after start (7_200_000 to
            // 10_800_000 ms).
            editOnDevice("Planung", "Planung am Gerät")
            CalDavEventWriter().create(settings, url, "Neu vom Server", "", start + 7_200_000L, start + 10_800_000L)
            val runtime = defaultDavDeviceCalendarRuntime()
            // One forced run has to carry each change the other way, so that both sides end with
            // the same two titles.
            runtime.run(defaultPreferencesStore().load(), force = true)
            assertEquals(setOf("Planung am Gerät", "Neu vom Server"), deviceTitles().values.toSet())
            assertEquals(setOf("Planung am Gerät", "Neu vom Server"), serverTitles())

            // The cast cannot fail, because the earlier assertTrue already required Complete.
            val binding = (seeded as DavDeviceCalendarSeedResult.Complete).binding
            val controller = DavDeviceCalendarDirectionController(bindings, device, DavDeviceCalendarSourceReader(bindings, device), originals)
            // The binding is read again from the store, so the id and generation handed to
            // finishPrevious are the stored ones rather than those of the seed result.
            val current = bindings.get(binding.id)!!
            // The switch runs in order: finishPrevious for the current generation with
            // DAV_TO_DEVICE, then request on its result, and then resume, which must report
            // complete.
            val switched = controller.request(controller.finishPrevious(current.id, current.generation, DavDeviceDirection.DAV_TO_DEVICE))
            assertTrue(controller.resume(switched.id, switched.generation).complete)
            // Renames the event that came from the server, now only on the device.
            editOnDevice("Neu vom Server", "Nur am Gerät")
            runtime.run(defaultPreferencesStore().load(), force = true)
            // The server still shows the earlier two titles, so the device rename made after the
            // switch did not travel upstream.
            assertEquals(setOf("Planung am Gerät", "Neu vom Server"), serverTitles())
        }
    }
}
