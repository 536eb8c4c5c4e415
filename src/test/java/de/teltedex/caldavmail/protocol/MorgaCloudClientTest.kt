/*
 * Checks MorgaCloudClient against a local MorgaCloudStandIn server. Each test sets up accounts and
 * plans on the server directly, signs in through the client and then checks results, HTTP statuses
 * and error codes. Refused calls are caught by failure(), which hands back the thrown
 * HttpException for those checks. Sign-in, refresh, sign-out and deletion are covered, along with
 * the vault, sync records, team calendars and publications.
 */
package de.teltedex.caldavmail.protocol

import morga.cloud.MorgaCloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The cloud client against the stand-in server on 127.0.0.1 (jobs Y1–Y3, Y5). */
class MorgaCloudClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server with a client
     * bound to its base URL; stop() closes the server after each test.
     */
    private val server = MorgaCloudStandIn()
    private val client = MorgaCloudClient(server.baseUrl())

    @After
    fun stop() = server.close()

    /**
     * The default password is the one each test registers with addAccount, so signIn() succeeds
     * unless a test passes another password.
     */
    private fun signIn(password: String = "secret-1") =
        client.login("ana@example.org", password, "Robolectric", "android", "1", null)

    /**
     * Returns the HttpException that call throws. If call returns normally, fail() throws. The
     * throw after it is only there because Kotlin sees fail() as returning, and the function needs
     * a result.
     */
    private fun failure(call: () -> Unit): MorgaCloudClient.HttpException {
        try {
            call()
        } catch (error: MorgaCloudClient.HttpException) {
            return error
        }
        fail("no failure")
        throw AssertionError()
    }

    @Test
    fun signInRefreshSignOutAndDelete() {
        server.addAccount("ana@example.org", "secret-1")
        // The wrong password is refused with 401 before the real sign-in.
        assertEquals(401, failure { signIn("wrong") }.status)
        val session = signIn()
        assertEquals("free", session.accountPlan)
        // The new refresh token is made on the client and sent together with the old one.
        val prepared = MorgaCloudClient.prepareRefreshToken()
        val refreshed = client.refreshPrepared(session.refreshToken, prepared)
        // The answer may be lost: the same pair is accepted once more.
        assertEquals(prepared, client.refreshPrepared(session.refreshToken, prepared).refreshToken)
        // Signing out with the prepared token ends it, so a later refresh with it fails with
        // invalid_refresh_token.
        client.logout(refreshed.accessToken, prepared)
        assertEquals("invalid_refresh_token", failure { client.refresh(prepared) }.errorCode)
        // A fresh session is needed because logout ended the last one.
        val again = signIn()
        // Deletion with a wrong password is refused with 403. The account stays until the right
        // password is given.
        assertEquals(403, failure { client.deleteAccount(again.accessToken, "wrong") }.status)
        assertTrue(client.deleteAccount(again.accessToken, "secret-1"))
        assertFalse(server.hasAccount("ana@example.org"))
    }

    @Test
    fun vaultNeedsAboAndKeepsItsRevision() {
        server.addAccount("ana@example.org", "secret-1")
        val session = signIn()
        val prepared = MorgaVaultCrypto.create("{\"accounts\":[]}", "secret-1")
        // No vault exists yet, so getVault returns null.
        assertNull(client.getVault(session.accessToken))
        // On the free plan, creating a vault is refused. After setPlan to "abo", the same call
        // succeeds and returns the vault's revision.
        assertEquals("plan_required", failure { client.createVault(session.accessToken, prepared) }.errorCode)
        server.setPlan("ana@example.org", "abo")
        val revision = client.createVault(session.accessToken, prepared)
        val vault = client.getVault(session.accessToken)
        // The vault opens with the account password alone.
        assertEquals("{\"accounts\":[]}", MorgaVaultCrypto.openWithPassword(vault, "secret-1").plaintext)
        // The new cipher is encrypted under the same vault id and key that create made.
        val cipher = MorgaVaultCrypto.encryptWithKey(vault.cipher.vaultId, "{}", prepared.vaultKey)
        // An update based on the current revision moves it one on, for example from r to r+1.
        // Repeating it from r is then out of date and gets 409.
        assertEquals(revision + 1, client.updateVault(session.accessToken, revision, cipher))
        assertEquals(409, failure { client.updateVault(session.accessToken, revision, cipher) }.status)
    }

    @Test
    fun recordsArePushedAndPulled() {
        server.addAccount("ana@example.org", "secret-1")
        val session = signIn()
        val key = MorgaVaultCrypto.create("{}", "secret-1").vaultKey
        val cipher = MorgaVaultCrypto.encryptWithKey("page-1", "text", key)
        // The first push of page-1 from revision 0 is applied as revision 1.
        val applied = client.pushSyncRecords(session.accessToken, listOf(MorgaSyncChangeData("notes.page", "page-1", 0, false, cipher)))
        assertEquals(1L, applied.applied().single().revision())
        // The same record is sent again from revision 0, now with true and no cipher. The server
        // already holds revision 1, so it answers 409.
        val stale = MorgaSyncChangeData("notes.page", "page-1", 0, true, null)
        assertEquals(409, failure { client.pushSyncRecords(session.accessToken, listOf(stale)) }.status)
        // Reading from revision 0 returns the one stored record with its cipher text unchanged.
        // Reading from currentRevision returns nothing newer.
        val batch = client.getSyncRecords(session.accessToken, 0, 500)
        assertEquals("page-1", batch.records.single().id)
        assertEquals(cipher.cipherText, batch.records.single().cipher.cipherText)
        assertTrue(client.getSyncRecords(session.accessToken, batch.currentRevision, 500).records.isEmpty())
    }

    @Test
    fun teamWithMemberAndRoleChange() {
        server.addAccount("ana@example.org", "secret-1")
        val benId = server.addAccount("ben@example.org", "secret-2")
        val session = signIn()
        val key = MorgaVaultCrypto.create("{}", "secret-1").vaultKey
        val created = client.createTeamCalendar(session.accessToken, session.userId, key, "team-1", "Praxis")
        assertEquals("Praxis", created.name())
        // Keys go only to a published identity.
        val share = { client.shareTeamCalendarByAddress(session.accessToken, session.userId, key, "team-1", "ben@example.org", "", "busy", null) }
        // Ben has not yet published an identity, so sharing with his address fails with
        // identity_missing.
        assertEquals("identity_missing", failure { share() }.errorCode)
        val ben = client.login("ben@example.org", "secret-2", "Robolectric", "android", "1", null)
        // Ben signs in and publishes an identity from his own key. After that, the same share
        // lists him as the only member.
        client.enableTeamCalendarIdentity(ben.accessToken, benId, MorgaVaultCrypto.create("{}", "secret-2").vaultKey)
        val shared = share()
        assertEquals(benId, shared.members().single().accountId())
        // The call names the role it expects Ben to have now ("busy") and the new role ("editor").
        val changed = client.setTeamCalendarMember(session.accessToken, session.userId, key, "team-1", benId, "busy", "editor", null)
        assertEquals("editor", changed.members().single().role())
        // A change based on the old role is refused, so two owners' devices don't overwrite each other.
        val stale = failure { client.setTeamCalendarMember(session.accessToken, session.userId, key, "team-1", benId, "busy", "details", null) }
        assertEquals("role_conflict", stale.errorCode)
        // A null new role, based on the current "editor", removes Ben. The result asks for a key
        // rotation, and after the rotation none is required.
        val removed = client.setTeamCalendarMember(session.accessToken, session.userId, key, "team-1", benId, "editor", null, null)
        assertTrue(removed.rotationRequired())
        assertFalse(client.rotateTeamCalendarKeys(session.accessToken, session.userId, key, "team-1").rotationRequired())
        assertEquals(listOf("Praxis"), client.getOwnTeamCalendars(session.accessToken, session.userId, key).map { it.name() })
    }

    @Test
    fun publicationIsReplacedOnlyFromTheRevisionReadBefore() {
        server.addAccount("ana@example.org", "secret-1")
        val session = signIn()
        val key = MorgaVaultCrypto.create("{}", "secret-1").vaultKey
        // The publication id is derived from the key, the user id and the source name.
        val id = TeamCalendarCrypto.publicationId(key, session.userId, "source-1")
        val publish = { revision: Long, digest: String, events: List<MorgaCloudClient.PublicationEvent> ->
            client.publishCalendar(session.accessToken, session.userId, key, id, "Praxis", revision, digest, events, false, "morga")
        }
        // Before any publish, the state is at revision 0, so the first publish is based on 0 with
        // an empty digest.
        assertEquals(0L, client.getPublicationState(session.accessToken, session.userId, id).revision())
        publish(0, "", listOf(MorgaCloudClient.PublicationEvent("e1", "9-10", "Visite")))
        val read = { client.readTeamCalendars(session.accessToken, session.userId, key, listOf(id), listOf(id)).single() }
        // read() fetches the calendar by its id, and it comes back as a publication whose single
        // record decrypts to "Visite".
        assertEquals("publication" to listOf("Visite"), read().kind() to read().records().map { it.plaintext() })
        // A device still holding the state from before this publication is refused.
        assertEquals(409, failure { publish(0, "", emptyList()) }.status)
        val state = client.getPublicationState(session.accessToken, session.userId, id)
        // A publish based on the revision and digest just read is accepted, and its empty list
        // leaves no records.
        publish(state.revision(), state.digest(), emptyList())
        assertTrue(read().records().isEmpty())
    }
}
