/*
 * Runs the app's own calendar through the cloud controller against MorgaCloudStandIn. An event is
 * stored locally, synchronized, published through the hosted DAV collection and then changed on
 * both sides. The order of calls matters: the cloud API URL property is set before the controller
 * is created, and the vault is initialized after login. The inventory is prepared before the
 * served calendar collection can be selected. The second sync is expected to report a conflict
 * with reason local_changed, and after it is resolved for this device the server resource carries
 * the local title.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Y4 for the app's own calendar through the cloud controller and the stand-in: published, and a change on both sides settled for this device's version. */
@RunWith(RobolectricTestRunner::class)
class HostedDavCalendarTest {
    @Test
    fun calendarPublishedAndConflictResolvedForTheLocalVersion() = runBlocking {
        val server = MorgaCloudStandIn().also { System.setProperty("morga.cloudApiUrl", it.baseUrl()) }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        server.addAccount("y4k@example.org", "secret-4")
        server.setPlan("y4k@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("y4k@example.org", "secret-4")
        cloud.initializeVault(session, "secret-4")
        val store = defaultCalendarEventStore()
        val source = defaultCalendarFileSourceId
        val visit = CalendarEvent(
            "visit-1", source, "Visite", "", "", 1_767_603_600_000L, 1_767_607_200_000L, "UTC", "", emptyList(), 0,
            origin = CalendarEventOrigin.MORGA_LOCAL,
        )
        store.upsert(source, DEFAULT_MORGA_CALENDAR_NAME, visit, cloudEligible = true)
        cloud.synchronizeCalendarEvents(store)
        cloud.prepareOwnedInventory(store, defaultAddressBookRepository(session.userId))
        // The owned inventory must hold exactly one collection of kind calendar; its id and
        // revision are what gets selected for hosted DAV.
        val served = cloud.service.optionalOwnedInventory(session)!!.collections.single { it.kind == "calendar" }
        cloud.hostedDavAccess().select(served.id, served.revision, true, DEFAULT_MORGA_CALENDAR_NAME)

        // The calendar's event is published to the DAV clients.
        assertTrue(cloud.synchronizeHostedDavSelected()!!.failedCollections.isEmpty())
        // The resource name the test expects is the event UID with .ics appended.
        val uri = "visit-1.ics"
        val published = server.davResource("y4k@example.org", served.id, uri)!!
        assertTrue(published.contains("SUMMARY:Visite"))
        // Both sides change it: the sync asks, and this device's version is kept and published.
        val local = store.load(setOf(source), 1_767_571_200_000L, 1_768_176_000_000L).single()
        store.upsert(source, DEFAULT_MORGA_CALENDAR_NAME, local.copy(title = "Visite lokal"), cloudEligible = true)
        server.putDavResource("y4k@example.org", served.id, uri, published.replace("SUMMARY:Visite", "SUMMARY:Visite DAV"))
        val conflict = cloud.synchronizeHostedDavSelected()!!.calendars.single()
        assertEquals("local_changed", conflict.reason)
        cloud.resolveHostedDavCalendarConflict(conflict, MorgaDavConflictResolution.LOCAL)
        assertTrue(server.davResource("y4k@example.org", served.id, uri)!!.contains("SUMMARY:Visite lokal"))
    }
}
