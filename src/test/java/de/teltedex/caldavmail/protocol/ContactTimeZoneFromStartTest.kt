/*
 * Drives the app from its start against a radicale address book. It creates a contact with an
 * email address and a zone offset in the contacts editor, then checks that the card stored on the
 * server carries a TZ line with that offset. Next it opens a new calendar event, types the
 * contact's address as a participant, and waits for the editor to show the contact's zone and a
 * time in that offset. The server is opened by use around the whole body and closed when it ends,
 * even on failure.
 */
package de.teltedex.caldavmail.protocol

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * K9 from the app's start: a time zone added to a contact in the contacts editor is stored on
 * radicale, and the calendar's editor shows it with the event's local time there once the
 * contact's address is a participant.
 */
@RunWith(RobolectricTestRunner::class)
class ContactTimeZoneFromStartTest {
    @Test
    fun aContactsTimeZoneShowsBesideAnEventWithTheContact() = TestServers.Radicale("book", "VADDRESSBOOK").use { dav ->
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        initializeSecureStorage(app)
        runBlocking {
            // The book is connected before the activity starts, so the new contact below has a
            // CardDAV book to be saved into.
            defaultAddressBookRepository().connectCardDav("Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        click(i18n.text("contacts.new_contact"))
        type(i18n.text("contacts.name"), "Kenji Sato")
        type(i18n.text("contacts.email"), "kenji@example.org")
        click(i18n.text("contacts.add_field"))
        click(i18n.text("contacts.zone_value"))
        // radicale lists no vCard versions, so the new card is 3.0 and its zone an offset.
        type(i18n.text("contacts.zone_value"), "+09:00")
        click(i18n.text("common.save"))
        settle { true.takeIf { i18n.text("common.edit") in texts() } }
        val card = CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard()
        // Only the property name and the final ":+09:00" are fixed, so parameters between TZ and
        // the colon and trailing whitespace are accepted. The card's text is the assertion
        // message.
        assertTrue(card, card.lines().any { it.startsWith("TZ") && it.trim().endsWith(":+09:00") })

        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        click(i18n.text("calendar.new_event"))
        type(i18n.text("calendar.participants"), "kenji@example.org")
        // The expected label is the i18n template filled with the offset type's own label and the
        // typed value, so it matches whichever language the store loaded.
        val zone = i18n.text("calendar.contact_zone", mapOf("type" to i18n.text("contacts.zone_type_offset"), "value" to "+09:00"))
        AppScreen.waitFor { zone in texts() }
        // settle ends on the first non-null result: any text ending in "(UTC+09:00)" counts as the
        // event's time shown in the contact's zone.
        settle { texts().firstOrNull { it.endsWith("(UTC+09:00)") } }
        // Unit makes the use block, and so the expression-bodied test method, return Unit instead
        // of the String? from settle.
        Unit
    }
}
