package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AndroidMorgaCloudService
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaVaultStateStore
import de.teltedex.caldavmail.domain.EncryptedPreferencesStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.openedRecordEvent
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C8 from the app's start: a team calendar created in the calendar settings, shared with a member,
 * renamed for everyone and shown; an event written to it in the calendar's editor shows in the month's agenda and
 * reaches the member through the cloud stand-in (plan "abo", set here, as team calendars need the vault). The
 * rename keeps the calendar as team originals, so the event goes as an original file, and a second rename
 * of the calendar so kept reaches the member too. Served from the DAV access page, a DAV client reads the event
 * and writes one that the member then reads.
 */
@RunWith(RobolectricTestRunner::class)
class TeamCalendarFromStartTest {
    @Test
    fun teamCalendarCreatedSharedAndWritten() = MorgaCloudStandIn().use { server ->
        val member = teamAccountsWithMember(server)
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        // The own team calendars are the tab's fourth entry, below the contact dates: scrolled to
        // until their reload button shows, as the list may not take the first scroll.
        settle { nodes().lastOrNull { SemanticsActions.ScrollToIndex in it.config }?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(3); true.takeIf { i18n.text("team_calendar.refresh_calendars") in texts() } }
        type(i18n.text("team_calendar.new_calendar_name"), "Station")
        click(i18n.text("team_calendar.create_calendar"))
        // Shared in the calendar's sharing dialog (role "read details"), then renamed for everyone.
        clickDescribed(i18n.text("team_calendar.sharing_title", mapOf("name" to "Station")))
        type(i18n.text("team_calendar.share_address"), "clara@example.org")
        click(i18n.text("team_calendar.share"))
        settle { true.takeIf { "clara" in texts() } }
        click(i18n.text("ui.close"))
        click(i18n.text("button.rename"))
        type(i18n.text("calendar.own_name"), "Wache")
        click(i18n.text("team_calendar.rename_calendar"))
        settle { true.takeIf { "Wache" in texts() } }
        clickDescribed(i18n.text("settings.calendar_show"))
        // Saved once the eye reads "hide".
        val hide = i18n.text("settings.calendar_hide")
        settle { true.takeIf { nodes().any { hide in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } } }
        clickDescribed(i18n.text("common.close"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        click(i18n.text("calendar.new_event"))
        type(i18n.text("calendar.event_title"), "Visite")
        click("Wache")
        click(i18n.text("common.save"))
        settle { true.takeIf { texts().any { it.endsWith("  Visite") } } }
        // The rename and the event made it a calendar kept as originals; renamed once more, the
        // member reads the name from its protected metadata and the event from its original file.
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        settle { nodes().lastOrNull { SemanticsActions.ScrollToIndex in it.config }?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(3); true.takeIf { i18n.text("team_calendar.refresh_calendars") in texts() } }
        click(i18n.text("button.rename"))
        type(i18n.text("calendar.own_name"), "Leitstelle")
        click(i18n.text("team_calendar.rename_calendar"))
        settle { true.takeIf { "Leitstelle" in texts() } }
        val feed = runBlocking {
            member.readTeamCalendars().single().let { member.readCalendarWorkspaceFeeds(listOf(it.id), listOf(it.id)).single() }
        }
        assertEquals("Leitstelle", feed.name)
        assertEquals("Visite", feed.openedRecordEvent(feed.records.single(), null, feed.name, "")!!.title)
        // Served over hosted DAV (Y4) from Settings › MOrga › DAV access, where the team calendar
        // shows under its name: a DAV client with the app's login reads the event, writes one of
        // its own, and after the next sync the member reads both from the team calendar.
        click(i18n.text("settings.tab.morga"))
        click(i18n.text("hosted_dav.title"))
        click(i18n.text("hosted_dav.update_collections"))
        // Serve on the team calendar's row (the first after its name), enabled once the update is done.
        val serve = i18n.text("hosted_dav.serve")
        settle {
            nodes().dropWhile { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().none { it.text == "Leitstelle" } }
                .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == serve } }
                ?.let { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
                ?.takeIf { SemanticsProperties.Disabled !in it.config }
        }.config[SemanticsActions.OnClick].action!!()
        settle { true.takeIf { i18n.text("hosted_dav.serve_title") in texts() } }
        click(i18n.text("button.save"))
        // Served once the row says so and the page's own sync is done (its buttons are enabled again).
        val served = i18n.text("hosted_dav.served")
        AppScreen.waitFor { AppScreen.texts().any { it.endsWith(" · $served") } && AppScreen.clickable(i18n.text("hosted_dav.sync_now")) != null }
        val app = defaultMorgaCloudController()
        val (collection, basic) = AppScreen.offMain {
            val session = app.loadFreshSession()!!
            val team = app.service.ownedInventory(session).collections.single { it.teamCalendarId == feed.id && it.davEnabled }
            val login = app.hostedDavAccess().createCredential("Thunderbird", listOf(MorgaDavScope(team.id, true)))
            team.id to "Basic " + Base64.getEncoder().encodeToString("${login.username}:${login.password}".toByteArray())
        }
        assertEquals(emptySet<String>(), AppScreen.offMain { app.synchronizeHostedDavSelected() }!!.failedCollections)
        val uri = server.davUris("ana@example.org", collection).single()
        assertTrue(dav("GET", server.davUrl(collection) + uri, basic).contains("SUMMARY:Visite"))
        val handover = listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Client//EN", "BEGIN:VEVENT", "UID:handover-1@example.org",
            "DTSTAMP:20270101T080000Z", "DTSTART:20270105T090000Z", "DTEND:20270105T100000Z", "SUMMARY:Uebergabe",
            "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n", postfix = "\r\n")
        dav("PUT", server.davUrl(collection) + "handover-1.ics", basic, handover)
        assertEquals(emptySet<String>(), AppScreen.offMain { app.synchronizeHostedDavSelected() }!!.failedCollections)
        val synced = runBlocking { member.readCalendarWorkspaceFeeds(listOf(feed.id), listOf(feed.id)).single() }
        assertEquals(
            setOf("Visite", "Uebergabe"),
            synced.records.map { synced.openedRecordEvent(it, null, synced.name, "")!!.title }.toSet(),
        )
    }

    /** A plain HTTP client's request with the login; the body read for a GET. */
    private fun dav(method: String, url: String, basic: String, body: String? = null): String =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", basic)
            body?.let { doOutput = true; outputStream.use { out -> out.write(it.toByteArray()) } }
            check(responseCode in 200..204) { "$method $url: $responseCode" }
            if (responseCode == 200) inputStream.use { String(it.readBytes()) } else ""
        }
}

/** Ana (the app) and Clara (a second device) on plan "abo", both signed in with a vault; gives Clara's controller. */
internal fun teamAccountsWithMember(server: MorgaCloudStandIn): MorgaCloudController {
    System.setProperty("morga.cloudApiUrl", server.baseUrl())
    server.addAccount("ana@example.org", "secret-1")
    server.addAccount("clara@example.org", "secret-2")
    server.setPlan("ana@example.org", "abo")
    server.setPlan("clara@example.org", "abo")
    AndroidKeyStoreStandIn.install()
    initializeSecureStorage(RuntimeEnvironment.getApplication())
    val member = MemoryStorage().let {
        MorgaCloudController(
            AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(it), EncryptedAccountStore(it),
            EncryptedPreferencesStore(it), EncryptedMorgaVaultStateStore(it),
        )
    }
    runBlocking {
        val app = defaultMorgaCloudController()
        app.initializeVault(app.login("ana@example.org", "secret-1"), "secret-1")
        member.initializeVault(member.login("clara@example.org", "secret-2"), "secret-2")
    }
    return member
}

/** The second device's secure storage, in memory. */
private class MemoryStorage : SecureTextStorage {
    private val values = mutableMapOf<String, String>()
    override suspend fun read(name: String) = values[name]
    override suspend fun write(name: String, value: String) { values[name] = value }
    override suspend fun delete(name: String) { values.remove(name) }
}
