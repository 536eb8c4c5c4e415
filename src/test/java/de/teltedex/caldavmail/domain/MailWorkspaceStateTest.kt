/*
 * Drives MailWorkspaceState, the object the mail screens call, against MailTestServer. One test
 * adds an account with a wrong and then the right password and opens a message; the other moves a
 * message away and undoes the move. addAccount is expected to return a non-null result on failure
 * and null on success. Only a successful add leaves an active account with its inbox loaded.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.utils.SynchronousExecutor
import de.teltedex.caldavmail.ui.MailUndoState
import de.teltedex.caldavmail.ui.MailWorkspaceState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** The mail workspace's own steps (what its screens call) against GreenMail on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailWorkspaceStateTest {
    private lateinit var server: MailTestServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        // WorkManager.initialize throws when WorkManager is already set up, and runCatching
        // swallows that; SynchronousExecutor runs work on the calling thread.
        runCatching {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        }
        server = MailTestServer()
    }

    @After
    fun stop() = server.close()

    @Test
    fun wrongPasswordIsNotSavedAndTheRightOneOpensTheInbox() = runBlocking {
        server.deliver("Willkommen")
        val state = MailWorkspaceState()
        assertNotNull(state.addAccount(server.account("wrong")))
        assertTrue(state.accounts.isEmpty())
        assertEquals(null, state.addAccount(server.account()))
        assertEquals("alice@example.test", state.activeAccount?.emailAddress)
        assertEquals(listOf("Willkommen"), state.messages.map { it.subject })
        state.open(state.messages.single())
        assertTrue(checkNotNull(state.content).text.contains("Hallo Willkommen"))
    }

    @Test
    fun deleteOffersUndoThatBringsTheMessageBack() = runBlocking {
        server.deliver("Weg damit")
        val state = MailWorkspaceState()
        state.addAccount(server.account())
        // The undo state is given the test's runBlocking scope.
        val undo = MailUndoState(this)
        state.move(state.messages.single(), null, undo, "gelöscht")
        state.refresh()
        assertTrue(state.messages.isEmpty())
        undo.undo(undo.offers.single())
        // yield lets work started by the undo run; the loop then polls every 50 ms until loading
        // has ended and the message is back, and withTimeout fails the test after 10_000 ms.
        kotlinx.coroutines.yield()
        kotlinx.coroutines.withTimeout(10_000) { while (state.loading || state.messages.isEmpty()) kotlinx.coroutines.delay(50) }
        assertEquals(listOf("Weg damit"), state.messages.map { it.subject })
        // The restored message is expected to still be unread.
        assertFalse(state.messages.single().isRead)
    }
}
