package de.teltedex.caldavmail.protocol

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.ContactsWorkspace
import de.teltedex.caldavmail.ui.LocalMorgaI18n
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K3: a contact created, edited and deleted in the contacts workspace reaches radicale's CardDAV. */
@RunWith(RobolectricTestRunner::class)
class ContactsWorkspaceTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")
    private val client = CardDavClient()

    @After
    fun stop() = dav.close()

    private fun serverCards() = client.read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).map { it.vcard() }

    private fun root(activity: ComponentActivity): SemanticsNode =
        (activity.window.decorView.rootView.let { find(it) } as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode

    private fun find(view: android.view.View): android.view.View? = when {
        view is ViewRootForTest -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Lets the UI and the workspace's coroutines run until [done] holds. */
    private fun settle(activity: ComponentActivity, done: (List<SemanticsNode>) -> Boolean): List<SemanticsNode> {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val all = nodes(root(activity))
            if (done(all)) return all
            Thread.sleep(50)
        }
        error("UI did not settle: " + nodes(root(activity)).flatMap(::texts))
    }

    private fun click(activity: ComponentActivity, text: String) {
        // A button's text sits on a child of the clickable node; a disabled one (the workspace is
        // still busy) is waited for.
        fun button(all: List<SemanticsNode>) = all.filter { text in texts(it) }
            .map { node -> generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config } }
            .firstOrNull { SemanticsProperties.Disabled !in it.config }
        button(settle(activity) { button(it) != null })!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun type(activity: ComponentActivity, label: String, value: String) {
        val field = settle(activity) { all -> all.any { label in texts(it) } }
            .first { SemanticsActions.SetText in it.config && nodes(it).any { child -> label in texts(child) } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    @Test
    fun createsEditsAndDeletesAContactOnTheServer() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        runBlocking {
            defaultAddressBookRepository().connectCardDav(
                "Privat", AddressBookSource(dav.url("book"), TestServers.USER, TestServers.PASSWORD), null,
            )
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalMorgaI18n provides MorgaI18n(MorgaLanguage.GERMAN)) { ContactsWorkspace() }
        }

        click(activity, "Neuer Kontakt")
        type(activity, "Name", "Ada Lovelace")
        type(activity, "Telefon", "+49 30 1234")
        click(activity, "Speichern")
        settle(activity) { all -> all.any { "Bearbeiten" in texts(it) } }
        assertTrue(serverCards().single().let { "FN:Ada Lovelace" in it && "+49 30 1234" in it })

        click(activity, "Bearbeiten")
        type(activity, "Name", "Ada King")
        click(activity, "Speichern")
        settle(activity) { all -> all.any { "Ada King" in texts(it) } && all.none { "Speichern" in texts(it) } }
        assertTrue("FN:Ada King" in serverCards().single())

        click(activity, "Löschen")
        settle(activity) { all -> all.none { "Bearbeiten" in texts(it) || "Ada King" in texts(it) } }
        assertEquals(emptyList<String>(), serverCards())
    }
}
