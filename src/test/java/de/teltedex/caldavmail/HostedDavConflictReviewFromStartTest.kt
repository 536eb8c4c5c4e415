/*
 * Tests hosted-DAV conflict review, once for a cloud address book and once for a team calendar.
 * Each test builds the conflict in one runBlocking block before any UI exists: it serves the
 * collection and syncs it, then writes one version through the app's side and a different one
 * straight onto the server's DAV resource. It checks that the next synchronizeHostedDavSelected
 * reports the expected number of conflicts. Then it opens the settings tab, taps the conflict
 * button, whose label is built from the local title and a group label, picks a side and waits for
 * the button to go. Last, it checks the app's data and the server's DAV copy, and for the team
 * calendar also what the member reads.
 */
package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.openedRecordEvent
import de.teltedex.caldavmail.domain.renameOwnedTeamCalendar
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Y4's conflict review from the app's start: two cards of a served cloud book are changed here and
 * by a DAV client; Settings › Contacts lists both, and each choice keeps its side, in the book and
 * for the DAV clients.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavConflictReviewFromStartTest {
    @Test
    fun eachChoiceKeepsTheChosenSide() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("rev@example.org", "secret-7")
        server.setPlan("rev@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        // The session's userId selects the address-book repository below, so login has to come
        // first.
        val session = runBlocking { cloud.login("rev@example.org", "secret-7").also { cloud.initializeVault(it, "secret-7") } }
        val books = defaultAddressBookRepository(session.userId)
        val (book, ids) = runBlocking {
            val book = books.createMorgaBook("Praxis")
            // Each card is saved with a null id and a null previous card, so both are new
            // contacts; the results keep the ids the app assigned.
            val cards = listOf("anna" to "Anna", "ben" to "Ben").map { (uid, name) -> books.save(book, null, VCardDocument(card(uid, name)), null) }
            cloud.synchronizeAddressBooks(books)
            cloud.prepareOwnedInventory(defaultCalendarEventStore(), books)
            // Serving needs the book's collection in the owned inventory, so addresses are
            // synchronized and the inventory is prepared first; single fails unless exactly one
            // collection has the book's id.
            cloud.selectHostedDavCollection(cloud.service.ownedInventory(session).collections.single { it.id == book.id }, true, "Praxis")
            cloud.synchronizeHostedDavSelected()
            // Both cards change here and, differently, at a DAV client.
            for ((contact, name) in cards.zip(listOf("Anna", "Ben"))) {
                // The local save passes the current card as the previous version, and the DAV copy
                // is written under "<contact id>.vcf" with a different FN, so each card differs on
                // both sides.
                books.save(book, contact.id, VCardDocument(card(contact.card.uid, "$name hier")), contact.card)
                server.putDavResource("rev@example.org", book.id, "${contact.id}.vcf", card(contact.card.uid, "$name DAV"))
            }
            // The non-null result must report both cards as contact conflicts, which confirms the
            // two edits collided before any UI runs.
            assertEquals(2, cloud.synchronizeHostedDavSelected()!!.contacts.size)
            // The ids come back in the order Anna, Ben, which the assertions below rely on.
            book to cards.map { it.id }
        }

        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        tap(i18n.text("settings.tab.contacts"))
        val group = i18n.text("hosted_dav.collection_contacts")
        // The button label takes the local name, not the DAV one, with the contacts group label.
        val anna = i18n.text("hosted_dav.contact_conflict_button", mapOf("name" to "Anna hier", "group" to group))
        val ben = i18n.text("hosted_dav.contact_conflict_button", mapOf("name" to "Ben hier", "group" to group))
        tap(anna)
        tap(i18n.text("hosted_dav.keep_local"))
        // The button disappears only once the choice is applied, so waiting for it to vanish
        // orders the later reads after the resolution.
        AppScreen.waitFor { anna !in AppScreen.texts() }
        tap(ben)
        tap(i18n.text("hosted_dav.take_dav"))
        AppScreen.waitFor { ben !in AppScreen.texts() }

        val names = AppScreen.offMain { books.contacts(book.id).associate { it.id to it.card.displayName } }
        // Anna keeps the local name and Ben takes the DAV name, each matched by its id.
        assertEquals(listOf("Anna hier", "Ben DAV"), ids.map { names[it] })
        // The choice also reaches the server: each card's DAV copy holds the chosen FN.
        assertTrue(server.davResource("rev@example.org", book.id, "${ids[0]}.vcf")!!.contains("FN:Anna hier"))
        assertTrue(server.davResource("rev@example.org", book.id, "${ids[1]}.vcf")!!.contains("FN:Ben DAV"))
    }

    /**
     * A minimal vCard 4.0 with CRLF line ends; the UID stays fixed per card while FN changes.
     */
    private fun card(uid: String, name: String) = "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:$uid\r\nFN:$name\r\nEND:VCARD\r\n"
}

/**
 * Y4's conflict review for a served team calendar (C8, plan "abo"): its event changed here and by a
 * DAV client is listed on Settings › Calendar; kept local, it is what the DAV clients and the team's
 * member read.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavTeamConflictReviewFromStartTest {
    @Test
    fun aTeamEventKeptLocalIsServedAndRead() = MorgaCloudStandIn().use { server ->
        val member = teamAccountsWithMember(server)
        val cloud = defaultMorgaCloudController()
        // Random team and record ids keep this run's calendar and event apart from any others on
        // the server.
        val team = UUID.randomUUID().toString()
        val record = UUID.randomUUID().toString()
        val (collection, uri) = runBlocking {
            // A team calendar kept as originals (renamed once), shared and served with its event.
            cloud.createTeamCalendar(team, "Station")
            cloud.renameOwnedTeamCalendar(cloud.readTeamCalendars(listOf(team)).single(), "Wache")
            cloud.shareTeamCalendarByAddress(team, "clara@example.org", "", TeamCalendarRole.DETAILS, null)
            // The first write passes revision 0; the revision it returns is the base that the
            // later local edit must pass.
            val revision = cloud.writeTeamCalendarEvent(team, record, 0, teamEvent(team, record, "Visite"))
            // The session is needed for the owned inventory; !! fails the test if no session can
            // be loaded.
            val session = cloud.loadFreshSession()!!
            cloud.prepareOwnedInventory(defaultCalendarEventStore(), defaultAddressBookRepository(session.userId))
            val served = cloud.service.ownedInventory(session).collections.single { it.teamCalendarId == team }
            cloud.selectHostedDavCollection(served, true, "Wache")
            cloud.synchronizeHostedDavSelected()
            // Exactly one DAV resource is expected in the served collection, the team event's.
            val uri = server.davUris("ana@example.org", served.id).single()
            // The event changes here and, differently, at a DAV client.
            val dav = server.davResource("ana@example.org", served.id, uri)!!.replace("SUMMARY:Visite", "SUMMARY:Visite DAV")
            // This local write passes the revision from the first write, so it is accepted as the
            // next version and not refused as stale.
            cloud.writeTeamCalendarEvent(team, record, revision, teamEvent(team, record, "Visite hier"))
            server.putDavResource("ana@example.org", served.id, uri, dav)
            // The team event must be the only team conflict reported.
            assertEquals(1, cloud.synchronizeHostedDavSelected()!!.teams.size)
            served.id to uri
        }

        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        tap(i18n.text("settings.tab.calendar"))
        // As with the contacts, the label holds the local title, "Visite hier", and the team group
        // label.
        val conflict = i18n.text("hosted_dav.team_conflict_button", mapOf("name" to "Visite hier", "group" to i18n.text("hosted_dav.collection_teams")))
        tap(conflict)
        tap(i18n.text("hosted_dav.keep_local"))
        AppScreen.waitFor { conflict !in AppScreen.texts() }

        // After keep local, the server's DAV copy carries the local summary.
        assertTrue(server.davResource("ana@example.org", collection, uri)!!.contains("SUMMARY:Visite hier"))
        val feed = AppScreen.offMain { member.readCalendarWorkspaceFeeds(listOf(team), listOf(team)).single() }
        // The member's feed has one record; opened, its title is the local one as well.
        assertEquals("Visite hier", feed.openedRecordEvent(feed.records.single(), null, feed.name, "")!!.title)
    }

    /**
     * Builds the team event at today's 12:00 in the system zone, one hour long, with source
     * "team-calendar:" plus the team id and the record id as its UID.
     */
    private fun teamEvent(team: String, record: String, title: String) = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().let { noon ->
        CalendarEvent(record, "team-calendar:$team", title, "", "", noon, noon + 3_600_000L, ZoneId.systemDefault().id, "ana@example.org", emptyList(), 0)
    }
}

/** Taps [label] once the settings list shows it (the list places new rows only when laid out). */
private fun tap(label: String) {
    // Used by both tests in this file; it waits until the label is among the window's texts and
    // only then clicks it.
    AppScreen.waitFor { label in AppScreen.texts() }
    click(label)
}
