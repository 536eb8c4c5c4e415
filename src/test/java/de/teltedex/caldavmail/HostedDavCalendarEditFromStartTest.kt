/*
 * Checks a round trip between the app's own calendar and a plain HTTP client against a
 * MorgaCloudStandIn server. The whole setup runs in one runBlocking block before any UI exists:
 * sign-in and vault, a stored event, calendar sync, the owned inventory, serving the calendar
 * collection and creating a login scoped to it. The test then GETs and PUTs the event over
 * HttpURLConnection, and only after that starts the app, taps "Sync now" and waits off the main
 * thread until the store holds the edited title. Last, it taps "Update collections" and compares
 * the inventory's generation before and after to see that a new inventory arrived.
 */
package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.DEFAULT_MORGA_CALENDAR_NAME
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Y4 from the app's start, for the app's own calendar: its event is served over hosted DAV, a plain
 * HTTP client with the app's login PUTs it changed at /dav/<collection>/<uri>, and after "Sync now"
 * on Settings › MOrga › DAV access the month shows the client's version; "Update collections"
 * after that write keeps the calendar served.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavCalendarEditFromStartTest {
    @Test
    fun aDavClientsEventEditShowsInTheCalendarAfterSync() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("cal@example.org", "secret-6")
        server.setPlan("cal@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        // Local midnight plus 43_200_000 ms, which is 12 hours; the store poll later searches one
        // day, 86_400_000 ms, on either side of this value.
        val noon = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 43_200_000L
        val (session, url, basic) = runBlocking {
            // The vault is initialized with the same password that was used to sign in, right
            // after login returns the session.
            val session = cloud.login("cal@example.org", "secret-6").also { cloud.initializeVault(it, "secret-6") }
            val store = defaultCalendarEventStore()
            val visit = CalendarEvent(
                "visit-1", defaultCalendarFileSourceId, "Visite", "", "", noon, noon + 3_600_000L, "UTC", "", emptyList(), 0,
                origin = CalendarEventOrigin.MORGA_LOCAL,
            )
            store.upsert(defaultCalendarFileSourceId, DEFAULT_MORGA_CALENDAR_NAME, visit, cloudEligible = true)
            cloud.synchronizeCalendarEvents(store)
            cloud.prepareOwnedInventory(store, defaultAddressBookRepository(session.userId))
            // single fails the test unless the inventory has exactly one calendar collection; that
            // collection is what gets served and scoped.
            val served = cloud.service.ownedInventory(session).collections.single { it.kind == "calendar" }
            cloud.selectHostedDavCollection(served, true, DEFAULT_MORGA_CALENDAR_NAME)
            val login = cloud.hostedDavAccess().createCredential("Thunderbird", listOf(MorgaDavScope(served.id, true)))
            // The selected collections are synchronized after the login exists, so the
            // credential's scope has a URL to read below.
            cloud.synchronizeHostedDavSelected()
            Triple(
                session,
                cloud.hostedDavAccess().access().credentials.single().scopes.single().url!! + "visit-1.ics",
                "Basic " + Base64.getEncoder().encodeToString("${login.username}:${login.password}".toByteArray()),
            )
        }
        val published = dav("GET", url, basic).second
        assertTrue(published.contains("SUMMARY:Visite"))
        // Only the SUMMARY line of the served text changes; the PUT passes with any status from
        // 200 to 204.
        assertTrue(dav("PUT", url, basic, published.replace("SUMMARY:Visite", "SUMMARY:Visite beim Kunden")).first in 200..204)

        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        tap(i18n.text("settings.tab.morga"))
        tap(i18n.text("hosted_dav.title"))
        // The DAV page loads its collections later, so the test waits for a row whose text ends in
        // " · " plus the served label before it acts.
        AppScreen.waitFor { AppScreen.texts().any { it.endsWith(" · " + i18n.text("hosted_dav.served")) } }
        tap(i18n.text("hosted_dav.sync_now"))
        // The page's sync runs in the settings' scope: the settings stay open until it took the edit in.
        val received = CoroutineScope(Dispatchers.IO).async {
            val store = defaultCalendarEventStore()
            // Polls every 100 ms; the coroutine ends only once the edited title is in the store.
            while (store.load(setOf(defaultCalendarFileSourceId), noon - 86_400_000L, noon + 86_400_000L).none { it.title == "Visite beim Kunden" }) delay(100)
        }
        // waitFor keeps the UI turning while the IO coroutine polls, so the sync that the tap
        // started can finish.
        AppScreen.waitFor { received.isCompleted }
        // "Update collections" after the client's write sends the inventory again; the calendar stays served.
        val generation = AppScreen.offMain { cloud.service.ownedInventory(session).generation }
        tap(i18n.text("hosted_dav.update_collections"))
        val inventory = settle { AppScreen.offMain { cloud.service.ownedInventory(session) }.takeIf { it.generation > generation } }
        assertTrue(inventory.collections.single { it.kind == "calendar" }.davEnabled)
        clickDescribed(i18n.text("common.close"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        AppScreen.waitFor { AppScreen.texts().any { it.endsWith("  Visite beim Kunden") } }
    }

    /** Taps [label] once the settings list shows it (the list places new rows only when laid out). */
    private fun tap(label: String) {
        AppScreen.waitFor { label in AppScreen.texts() }
        click(label)
    }

    /** A plain HTTP client's request with the login. */
    private fun dav(method: String, url: String, basic: String, body: String? = null): Pair<Int, String> =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", basic)
            // doOutput has to be set before outputStream is requested, or the write cannot happen.
            body?.let { doOutput = true; outputStream.use { out -> out.write(it.toByteArray()) } }
            // The body is read only for status 200; other codes, such as 201, 204 or 401, give an
            // empty string.
            responseCode to (if (responseCode == 200) inputStream.use { String(it.readBytes()) } else "")
        }
}
