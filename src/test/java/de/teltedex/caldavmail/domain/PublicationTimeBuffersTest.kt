package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C7: the app's own calendar, once published, is refreshed by the background publication sync;
 * the owner then sets one event's time buffers in the publication (cloud stand-in on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner::class)
class PublicationTimeBuffersTest {
    @Test
    fun publishedCalendarIsRefreshedAndAnEventGetsItsBuffers() = runBlocking<Unit> {
        val server = MorgaCloudStandIn().also { System.setProperty("morga.cloudApiUrl", it.baseUrl()) }
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        server.addAccount("c7@example.org", "secret-c7")
        server.setPlan("c7@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("c7@example.org", "secret-c7")
        cloud.initializeVault(session, "secret-c7")
        val store = defaultCalendarEventStore()
        val start = System.currentTimeMillis() + 86_400_000
        fun event(uid: String, title: String) = CalendarEvent(uid, defaultCalendarFileSourceId, title, "", "", start, start + 3_600_000,
            "UTC", "", emptyList(), 0, origin = CalendarEventOrigin.MORGA_LOCAL)
        store.upsert(defaultCalendarFileSourceId, "MOrga", event("c7-1@example.test", "Sprechstunde"), false)
        // The calendar is published once (as its settings page does), empty; the sync brings its events.
        val (fresh, key) = cloud.teamAccess()
        cloud.service.publishExistingCalendar(fresh, key, cloud.calendarPublicationTarget(defaultCalendarFileSourceId, false), "MOrga", emptyList())

        assertEquals(true, synchronizeCalendarPublications(emptyList(), defaultCalendarEventReader(), MailPreferences(), store))

        suspend fun feed() = cloud.readTeamCalendars().single { it.kind == "publication" }.let { cloud.readTeamCalendars(listOf(it.id), listOf(it.id)).single() }
        val published = feed()
        val shown = published.detailEvent(published.records.single())
        assertEquals("Sprechstunde", shown.title)
        cloud.updatePublicationTimeBuffers(published, shown, CalendarEventTimeBuffers(15, 30))
        val changed = feed()
        assertEquals(CalendarEventTimeBuffers(15, 30), changed.detailEvent(changed.records.single()).teamTimeBuffers)
        // The event as read before the change is stale now: its revision no longer matches.
        assertThrows(CalendarGridConflict::class.java) {
            runBlocking { cloud.updatePublicationTimeBuffers(changed, shown, CalendarEventTimeBuffers(5, null)) }
        }
    }
}
