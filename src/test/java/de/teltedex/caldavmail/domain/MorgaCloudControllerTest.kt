/*
 * Drives the app's cloud controller end to end against a local cloud server reached over HTTP. It
 * covers sign-in and token renewal, the shared settings vault and its conflicts, address book and
 * calendar record sync, hosted DAV access, team calendars and the admin pages. Most tests add an
 * account on the server and first show that a plan-gated call is refused on the free plan. They
 * then switch the account to abo on the server, log in again and show that the same call works.
 * Every test shares the one server, so each uses its own account address. A second device is a
 * controller over its own in-memory storage, so only the cloud can carry data from one device to
 * the other.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs Y1–Y6 through the app's cloud controller against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MorgaCloudControllerTest {
    /**
     * The cloud URL property is set as a side effect of creating the server, so it is in place
     * before any test builds a controller through defaultMorgaCloudController().
     */
    companion object {
        // The app builds its cloud client once per process, so the tests of this class share one stand-in.
        val server = MorgaCloudStandIn().also { System.setProperty("morga.cloudApiUrl", it.baseUrl()) }
    }

    /** A second device's own storage. */
    private class DeviceStorage : SecureTextStorage {
        /**
         * Each instance has its own map, so stores built on one DeviceStorage never see what was
         * written through another; read gives null for a name never written.
         */
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * All four stores share the one DeviceStorage, so this device's session, accounts, preferences
     * and vault state live apart from the default controller's platform storage.
     */
    private fun secondDevice(): MorgaCloudController = DeviceStorage().let {
        MorgaCloudController(
            AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(it), EncryptedAccountStore(it),
            EncryptedPreferencesStore(it), EncryptedMorgaVaultStateStore(it),
        )
    }

    /**
     * Returns the thrown error when it is a T, rethrows any other error, and fails the test when
     * nothing is thrown; the check against T works only because T is reified.
     */
    private inline fun <reified T : Throwable> failure(call: () -> Unit): T {
        try {
            // The lambda is not suspending, so callers wrap suspend calls in runBlocking inside
            // it.
            call()
        } catch (error: Throwable) {
            if (error is T) return error
            throw error
        }
        fail("no failure")
        // fail throws, so this line is never reached; Kotlin sees fail as returning Unit and needs
        // the function to end with a throw to match the return type T.
        throw AssertionError()
    }

    /**
     * Runs before each test so that the secure storage behind defaultMorgaCloudController() is
     * ready on the Robolectric application.
     */
    @Before
    fun storage() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
    }

    @Test
    fun signInRefreshSignOutAndDelete() = runBlocking {
        server.addAccount("y1@example.org", "secret-1")
        val cloud = defaultMorgaCloudController()
        // A wrong password surfaces as an HttpException carrying status 401 rather than as a null
        // result.
        assertEquals(401, failure<MorgaCloudClient.HttpException> { runBlocking { cloud.login("y1@example.org", "wrong") } }.status)
        val session = cloud.login("y1@example.org", "secret-1")
        // addAccount alone leaves the account on the free plan.
        assertEquals("free", session.accountPlan)
        // An access token about to run out is renewed before use.
        sessionStoreExpire(cloud, session)
        // Renewal rotates the refresh token, so the new session's refresh token differs from the
        // old one.
        val fresh = cloud.loadFreshSession()!!
        assertTrue(fresh.refreshToken != session.refreshToken)
        cloud.logout(fresh)
        // Logout alone is followed by clearLocalSession; only after both is no saved session left.
        cloud.clearLocalSession()
        assertNull(cloud.loadSavedSession())
        val again = cloud.login("y1@example.org", "secret-1")
        // Deleting takes the password again and removes the account on the server as well as the
        // local session.
        assertTrue(cloud.deleteAccount(again, "secret-1"))
        assertFalse(server.hasAccount("y1@example.org"))
        assertNull(cloud.loadSavedSession())
    }

    /**
     * Writes straight to the session store, with the access expiry set to the current time, so the
     * next loadFreshSession has to renew the token.
     */
    private suspend fun sessionStoreExpire(cloud: MorgaCloudController, session: MorgaCloudSession) =
        cloud.sessionStore.save(session.copy(accessExpiresAtEpochMillis = currentMorgaEpochMillis()))

    @Test
    fun vaultCreateUnlockSyncAndConflict() = runBlocking {
        server.addAccount("y2@example.org", "secret-2")
        val first = defaultMorgaCloudController()
        // The free plan has no vault: the cloud refuses to keep one.
        val free = first.login("y2@example.org", "secret-2")
        // On the free plan the vault call is refused with status 403.
        assertEquals(403, failure<MorgaCloudClient.HttpException> { runBlocking { first.initializeVault(free, "secret-2") } }.status)
        server.setPlan("y2@example.org", "abo")
        // A new login follows the plan change; the free session from before is not used for the
        // vault.
        val session = first.login("y2@example.org", "secret-2")
        // The row height is saved before the vault is created, so the vault's first snapshot
        // carries 90 for the second device to read.
        first.preferencesStore.save(first.preferencesStore.load().copy(mailRowHeightDp = 90))
        assertEquals("cloud.vault_created", first.initializeVault(session, "secret-2").messageKey)

        val second = secondDevice()
        // Calling initializeVault on an account that already has a vault unlocks it with the same
        // password and returns its snapshot, which is also written into the device's preferences.
        val unlocked = second.initializeVault(second.login("y2@example.org", "secret-2"), "secret-2")
        assertEquals(90, unlocked.snapshot.preferences.mailRowHeightDp)
        assertEquals(90, second.preferencesStore.load().mailRowHeightDp)

        // Both devices change the same setting: the later one is asked which value wins.
        first.preferencesStore.save(first.preferencesStore.load().copy(mailRowHeightDp = 100))
        assertEquals("cloud.vault_pushed", first.synchronizeVault(session).messageKey)
        second.preferencesStore.save(second.preferencesStore.load().copy(mailRowHeightDp = 110))
        // The second device changed 90 to 110 while the cloud already holds 100 from the first
        // device. With no resolutions given, the sync returns a conflict instead of choosing a
        // value.
        val conflict = second.syncVault(emptyMap())!!.conflict!!
        assertEquals("preference:MAIL_ROW_HEIGHT", conflict.key)
        // The resolution carries the conflict's revision; DEVICE keeps this device's 110, which
        // the first device then pulls.
        val choice = VaultConflictResolution(conflict.key, conflict.revision, VaultConflictChoice.DEVICE)
        second.syncVault(mapOf(conflict.key to choice))
        val pulled = first.syncVault(emptyMap())!!
        assertEquals(110, pulled.snapshot!!.preferences.mailRowHeightDp)
        assertEquals(110, first.preferencesStore.load().mailRowHeightDp)

        // A setting kept on this device only is neither sent nor overwritten.
        first.setLocalVaultPreference(VaultPreference.MAIL_ROW_HEIGHT, true)
        first.preferencesStore.save(first.preferencesStore.load().copy(mailRowHeightDp = 70))
        first.synchronizeVault(session)
        second.synchronizeVault(second.loadSavedSession()!!)
        assertEquals(110, second.preferencesStore.load().mailRowHeightDp)
        // The local-only choice persists and is reported as a set of preferences.
        assertEquals(setOf(VaultPreference.MAIL_ROW_HEIGHT), first.localVaultPreferences())
    }

    @Test
    fun addressBooksArePushedAndPulled() = runBlocking {
        server.addAccount("y3@example.org", "secret-3")
        val cloud = defaultMorgaCloudController()
        val free = cloud.login("y3@example.org", "secret-3")
        val books = defaultAddressBookRepository(free.userId)
        books.createMorgaBook("Praxis")
        // Cloud address books belong to the abo plan: on free nothing reaches the record log.
        failure<IllegalStateException> { runBlocking { cloud.synchronizeAddressBooks(books) } }
        assertTrue(cloud.service.downloadSyncRecords(free, 0).records.isEmpty())
        server.setPlan("y3@example.org", "abo")
        val session = cloud.login("y3@example.org", "secret-3")
        // The abo session opens the vault before the address books are synced.
        cloud.initializeVault(session, "secret-3")
        cloud.synchronizeAddressBooks(books)
        val second = secondDevice()
        second.initializeVault(second.login("y3@example.org", "secret-3"), "secret-3")
        // The copy uses the same user id but its own storage, so the book can only arrive through
        // the cloud.
        val copy = AddressBookRepository(session.userId, EncryptedCollectionStore(DeviceStorage(), "contacts-v1"))
        second.synchronizeAddressBooks(copy)
        assertEquals(listOf("Praxis"), copy.books().map { it.name })
        // The cloud keeps the device's ciphertext only.
        val record = cloud.service.downloadSyncRecords(session, 0).records.single()
        assertFalse(record.cipher!!.cipherText.contains("Praxis"))
    }

    @Test
    fun calendarEventsSyncToTheCloudAndBack() = runBlocking {
        server.addAccount("y3c@example.org", "secret-3")
        val cloud = defaultMorgaCloudController()
        cloud.login("y3c@example.org", "secret-3")
        val store = EncryptedCalendarEventStore(DeviceStorage())
        val source = defaultCalendarFileSourceId
        val event = CalendarEvent(
            "visit-1", source, "Visite", "", "", 1_767_603_600_000L, 1_767_607_200_000L, "UTC", "", emptyList(), 0,
            origin = CalendarEventOrigin.MORGA_LOCAL,
        )
        // The event is stored as cloud-eligible, so only the plan stands between it and the cloud.
        store.upsert(source, DEFAULT_MORGA_CALENDAR_NAME, event, cloudEligible = true)
        // Calendar sync belongs to the abo plan: the sync after a save skips, a forced one says why.
        assertNull(cloud.synchronizeCalendarEvents(store))
        failure<IllegalStateException> { runBlocking { cloud.synchronizeCalendarEvents(store, force = true) } }
        server.setPlan("y3c@example.org", "abo")
        cloud.initializeVault(cloud.login("y3c@example.org", "secret-3"), "secret-3")
        cloud.synchronizeCalendarEvents(store)
        val second = secondDevice()
        second.initializeVault(second.login("y3c@example.org", "secret-3"), "secret-3")
        val copy = EncryptedCalendarEventStore(DeviceStorage())
        second.synchronizeCalendarEvents(copy)
        // The load window, 1_767_571_200_000 to 1_768_176_000_000, encloses the event's start
        // 1_767_603_600_000 and end 1_767_607_200_000, so the single event is returned.
        assertEquals("Visite", copy.load(setOf(source), 1_767_571_200_000L, 1_768_176_000_000L).single().title)
    }

    @Test
    fun ownedInventoryNamesEachRecordsCollection() = runBlocking {
        server.addAccount("y6i@example.org", "secret-6")
        val cloud = defaultMorgaCloudController()
        val free = cloud.login("y6i@example.org", "secret-6")
        val books = AddressBookRepository(free.userId, EncryptedCollectionStore(DeviceStorage(), "contacts-v1"))
        val events = EncryptedCalendarEventStore(DeviceStorage())
        // Without the abo plan the inventory cannot be prepared and an IllegalStateException is
        // thrown.
        failure<IllegalStateException> { runBlocking { cloud.prepareOwnedInventory(events, books) } }
        server.setPlan("y6i@example.org", "abo")
        cloud.initializeVault(cloud.login("y6i@example.org", "secret-6"), "secret-6")
        val book = books.createMorgaBook("Team")
        cloud.synchronizeAddressBooks(books)
        cloud.synchronizeCalendarEvents(events)
        // The inventory names one collection per synced kind: the book as addressbook and the
        // default calendar record as calendar. The server records the same two as memberships.
        val inventory = cloud.prepareOwnedInventory(events, books)!!
        assertEquals(
            setOf(book.id to "addressbook", DEFAULT_MORGA_CALENDAR_RECORD_ID to "calendar"),
            inventory.collections.map { it.id to it.kind }.toSet(),
        )
        assertEquals(
            setOf("contact.addressbook ${book.id}", "calendar.source $DEFAULT_MORGA_CALENDAR_RECORD_ID"),
            server.inventoryMemberships("y6i@example.org").toSet(),
        )
    }

    @Test
    fun hostedDavCredentialCreatedAndRevoked() = runBlocking {
        server.addAccount("y4@example.org", "secret-4")
        val cloud = defaultMorgaCloudController()
        val free = cloud.login("y4@example.org", "secret-4")
        val book = MorgaOwnedCollection("book-y4", "contacts", "morga")
        // The inventory is submitted straight through the service on the free plan without
        // failing; only the credential creation below is refused.
        cloud.service.submitOwnedInventory(free, MorgaOwnedInventorySubmission(0, 0, "op-y4", listOf(book), emptyList()))
        val scopes = listOf(MorgaDavScope("book-y4", true))
        // Hosted DAV belongs to the abo plan.
        val refused = failure<MorgaHostedDavFailure> { runBlocking { cloud.hostedDavAccess().createCredential("Thunderbird", scopes) } }
        assertEquals("plan_required", refused.code)
        server.setPlan("y4@example.org", "abo")
        // The new session is not kept in a variable; hostedDavAccess works from the session the
        // controller stored at login.
        cloud.login("y4@example.org", "secret-4")
        val dav = cloud.hostedDavAccess()
        // The generated password comes back with the new credential, and the credential then
        // appears in the access listing.
        assertTrue(dav.createCredential("Thunderbird", scopes).password.isNotEmpty())
        val credential = dav.access().credentials.single()
        assertEquals("abo" to false, dav.access().accountPlan to credential.revoked)
        // A revoked credential stays in the listing, flagged as revoked, rather than disappearing.
        dav.revokeCredential(credential.id)
        assertTrue(dav.access().credentials.single().revoked)
    }

    @Test
    fun hostedDavPublishesReceivesAndResolvesAConflict() = runBlocking {
        server.addAccount("y4s@example.org", "secret-4")
        server.setPlan("y4s@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("y4s@example.org", "secret-4")
        cloud.initializeVault(session, "secret-4")
        val books = defaultAddressBookRepository(session.userId)
        val book = books.createMorgaBook("Praxis")
        // Passing null as the contact id creates a new card; the returned contact's id later names
        // the DAV resource.
        val anna = books.save(book, null, VCardDocument(card("Anna")), null)
        cloud.synchronizeAddressBooks(books)
        // An empty calendar store is passed, so the book is the collection this test selects.
        cloud.prepareOwnedInventory(EncryptedCalendarEventStore(DeviceStorage()), books)
        val served = cloud.service.optionalOwnedInventory(session)!!.collections.single { it.id == book.id }
        // Selecting needs the revision the cloud serves for the collection, read just above.
        cloud.hostedDavAccess().select(book.id, served.revision, true, "Praxis")
        // The book's card is published to the DAV clients.
        cloud.synchronizeHostedDavSelected()
        // The DAV resource name is the contact's id plus .vcf.
        val uri = "${anna.id}.vcf"
        assertTrue(server.davResource("y4s@example.org", book.id, uri)!!.contains("FN:Anna"))
        // A DAV client's change reaches the book.
        server.putDavResource("y4s@example.org", book.id, uri, card("Anna Berg"))
        cloud.synchronizeHostedDavSelected()
        val received = books.contacts(book.id).single()
        assertTrue(received.card.raw.contains("FN:Anna Berg"))
        // Both sides change the card: the sync asks, and the DAV client's version is chosen.
        books.save(book, received.id, VCardDocument(card("Anna C.")), received.card)
        server.putDavResource("y4s@example.org", book.id, uri, card("Anna Dora"))
        val conflict = cloud.synchronizeHostedDavSelected()!!.contacts.single()
        assertEquals("local_changed", conflict.reason)
        // REMOTE takes the DAV client's version into the book.
        cloud.resolveHostedDavContactConflict(conflict, MorgaDavConflictResolution.REMOTE)
        assertTrue(books.contacts(book.id).single().card.raw.contains("FN:Anna Dora"))
    }

    @Test
    fun hostedDavOperationWhoseAnswerWasLostIsFinishedByTheNextSync() = runBlocking {
        server.addAccount("y4r@example.org", "secret-4")
        server.setPlan("y4r@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("y4r@example.org", "secret-4")
        cloud.initializeVault(session, "secret-4")
        val books = defaultAddressBookRepository(session.userId)
        val book = books.createMorgaBook("Labor")
        val card = books.save(book, null, VCardDocument(card("Lena")), null)
        cloud.synchronizeAddressBooks(books)
        cloud.prepareOwnedInventory(EncryptedCalendarEventStore(DeviceStorage()), books)
        val served = cloud.service.optionalOwnedInventory(session)!!.collections.single { it.id == book.id }
        cloud.hostedDavAccess().select(book.id, served.revision, true, "Labor")
        // The cloud applies the publish, but its answer does not arrive: the operation stays journaled.
        server.loseNextDavAnswer()
        // The lost answer shows up as the book in failedCollections, although the server already
        // holds the published card.
        assertEquals(setOf(book.id), cloud.synchronizeHostedDavSelected()!!.failedCollections)
        assertTrue(server.davResource("y4r@example.org", book.id, "${card.id}.vcf")!!.contains("FN:Lena"))
        // The next sync asks the cloud what became of it and finishes it.
        assertTrue(cloud.synchronizeHostedDavSelected()!!.failedCollections.isEmpty())
    }

    @Test
    fun hostedDavUnlocksASecondDeviceOnlyWithThePassword() = runBlocking {
        server.addAccount("y4u@example.org", "secret-4")
        server.setPlan("y4u@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val session = cloud.login("y4u@example.org", "secret-4")
        cloud.initializeVault(session, "secret-4")
        val books = defaultAddressBookRepository(session.userId)
        val book = books.createMorgaBook("Praxis")
        cloud.synchronizeAddressBooks(books)
        cloud.prepareOwnedInventory(EncryptedCalendarEventStore(DeviceStorage()), books)
        // ownedInventory is used here, where the other tests use optionalOwnedInventory and unwrap
        // the result with !!.
        val served = cloud.service.ownedInventory(session).collections.single { it.id == book.id }
        // The key epoch returned by the selection is what another device needs to unlock the
        // collection.
        val epoch = cloud.selectHostedDavCollection(served, true, "Praxis").keyEpoch
        // A device whose vault is locked unlocks the served book with the account password only.
        val second = secondDevice()
        val other = second.login("y4u@example.org", "secret-4")
        // A wrong password throws and leaves the second device's vault locked; the right one
        // unlocks the vault as a whole.
        failure<Exception> { runBlocking { second.unlockHostedDavCollection(book.id, epoch, "wrong-password") } }
        assertFalse(second.isVaultUnlocked(other))
        second.unlockHostedDavCollection(book.id, epoch, "secret-4")
        assertTrue(second.isVaultUnlocked(other))
    }

    /**
     * Every card has the same UID and differs only in FN, with CRLF line ends as vCard requires.
     */
    private fun card(name: String) = "BEGIN:VCARD\r\nVERSION:4.0\r\nUID:anna\r\nFN:$name\r\nEND:VCARD\r\n"

    @Test
    fun teamWithMemberAndRoleChange() = runBlocking {
        server.addAccount("y5@example.org", "secret-5")
        server.addAccount("y5-member@example.org", "secret-6")
        server.setPlan("y5@example.org", "abo")
        server.setPlan("y5-member@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        val owner = cloud.login("y5@example.org", "secret-5")
        cloud.initializeVault(owner, "secret-5")
        // Unlocking the vault publishes the member's identity key, which its calendar keys are wrapped for.
        val member = secondDevice()
        member.initializeVault(member.login("y5-member@example.org", "secret-6"), "secret-6")
        val team = cloud.createTeamCalendar("team-y5", "Praxis")
        assertEquals("Praxis", team.name)
        // The member is shared with the BUSY role, and the returned member list yields the id that
        // later role changes address.
        val memberId = cloud.shareTeamCalendarByAddress(team.id, "y5-member@example.org", "", TeamCalendarRole.BUSY, null).members.single().id
        // The owner writes at revision 0 with the vault key from its stored vault state. The first
        // text is what busy-role members read, the second the full detail.
        cloud.service.writeTeamCalendarEvent(owner, cloud.vaultStateStore.load()!!.vaultKey, team.id, "event-1", 0, "9-10", "Visite 9-10")
        // A busy-role member reads the busy time and the name, never the details.
        val busy = member.readTeamCalendars(listOf(team.id), listOf(team.id)).single()
        assertEquals("Praxis" to "9-10", busy.name to busy.records.single().plaintext)
        // The call names both the role it expects the member to hold now and the new role. Here
        // BUSY becomes EDITOR, and the editor then reads the full detail.
        val changed = cloud.setTeamCalendarMember(team.id, memberId, TeamCalendarRole.BUSY, TeamCalendarRole.EDITOR, null)
        assertEquals(TeamCalendarRole.EDITOR, changed.members.single().role)
        assertEquals("Visite 9-10", member.readTeamCalendars(listOf(team.id), listOf(team.id)).single().records.single().plaintext)
        // A change made against a role that is no longer current is refused.
        failure<MorgaCloudClient.HttpException> {
            // BUSY is no longer the member's role after the change to EDITOR, so this call is
            // refused.
            runBlocking { cloud.setTeamCalendarMember(team.id, memberId, TeamCalendarRole.BUSY, TeamCalendarRole.DETAILS, null) }
        }
        // A null new role removes the member. The removal flags a key rotation, which
        // rotateTeamCalendarKeys clears, after which the member reads no calendars at all.
        val removed = cloud.setTeamCalendarMember(team.id, memberId, TeamCalendarRole.EDITOR, null, null)
        assertTrue(removed.rotationRequired)
        assertFalse(cloud.rotateTeamCalendarKeys(team.id).rotationRequired)
        assertTrue(member.readTeamCalendars().isEmpty())
    }

    /**
     * runBlocking<Unit> makes the test return Unit; otherwise the caught exception from the last
     * line would become its result, and JUnit rejects test methods that do not return void.
     */
    @Test
    fun teamCalendarEventWrittenAndRead() = runBlocking<Unit> {
        server.addAccount("c8@example.org", "secret-c8")
        server.addAccount("c8-member@example.org", "secret-c9")
        server.setPlan("c8@example.org", "abo")
        server.setPlan("c8-member@example.org", "abo")
        val cloud = defaultMorgaCloudController()
        cloud.initializeVault(cloud.login("c8@example.org", "secret-c8"), "secret-c8")
        val member = secondDevice()
        member.initializeVault(member.login("c8-member@example.org", "secret-c9"), "secret-c9")
        val team = cloud.createTeamCalendar("team-c8", "Station")
        cloud.shareTeamCalendarByAddress(team.id, "c8-member@example.org", "", TeamCalendarRole.EDITOR, null)
        val event = CalendarEvent(
            "round-1", "team-calendar:${team.id}", "Visite", "", "", 1_767_603_600_000L, 1_767_607_200_000L, "UTC", "",
            emptyList(), 0, origin = CalendarEventOrigin.MORGA_LOCAL,
        )
        // Writing at revision 0 creates the event and returns its new revision.
        val revision = cloud.writeTeamCalendarEvent(team.id, "round-1", 0, event)
        val feed = member.readTeamCalendars(listOf(team.id), listOf(team.id)).single()
        val read = feed.openedRecordEvent(feed.records.single(), null, feed.name, "Belegt")!!
        assertEquals("Visite", read.title)
        // The member writes against the returned revision and moves the event past it. The owner's
        // later write still names the old revision and is refused.
        member.writeTeamCalendarEvent(team.id, "round-1", revision, read.copy(title = "Visite mit Labor"))
        // The owner's write against the revision it read before is refused.
        failure<MorgaCloudClient.HttpException> { runBlocking { cloud.writeTeamCalendarEvent(team.id, "round-1", revision, null) } }
    }

    @Test
    fun adminChangesPlanAndTranslation() = runBlocking {
        server.addAccount("y6@example.org", "secret-7")
        server.addAccount("y6-user@example.org", "secret-8")
        val cloud = defaultMorgaCloudController()
        val user = cloud.login("y6@example.org", "secret-7")
        // Without the admin role the cloud refuses the admin pages.
        failure<Exception> { runBlocking { cloud.listAdminAccounts(user.userId) } }
        // No new login follows the role change; the next admin call already succeeds.
        server.setRole("y6@example.org", "admin")
        val account = cloud.listAdminAccounts(user.userId).single { it.email == "y6-user@example.org" }
        // The returned account already shows the new plan, and the server confirms it separately.
        assertEquals("abo", cloud.updateAdminAccount(user.userId, account, "user", "abo").plan)
        assertEquals("abo", server.plan("y6-user@example.org"))
        val translations = cloud.adminTranslations(user.userId)
        // The update is made against the revision read from adminTranslations. Overrides come back
        // keyed first by language, then by text key.
        val updated = cloud.updateTranslation(user.userId, translations.revision, "common.cancel", mapOf("de" to "Zurück"))
        assertEquals("Zurück", updated.overrides.getValue("de").getValue("common.cancel"))
    }
}
