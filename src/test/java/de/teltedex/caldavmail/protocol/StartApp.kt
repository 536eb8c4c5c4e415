package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.visibleTexts
import de.teltedex.caldavmail.writeScreenshot
import morga.cloud.MorgaCloudStandIn
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`-Dtest=StartApp -Dstart=true`): the mail, DAV and cloud servers on
 * 127.0.0.1, then MainActivity under Robolectric; prints the window's texts and the servers'
 * addresses, and writes target/start-screenshot.png. Skipped in an ordinary test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's Conscrypt provider refuses the cipher suites GreenMail's TLS servers list.
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    @Test
    fun start() {
        assumeTrue(System.getProperty("start") == "true")
        val mail = TestServers.greenMail()
        TestServers.Radicale("calendar", "VCALENDAR", "contacts", "VADDRESSBOOK").use { dav ->
            MorgaCloudStandIn().use { cloud ->
                System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
                println("IMAPS 127.0.0.1:${mail.imaps.port}, SMTPS 127.0.0.1:${mail.smtps.port} (${TestServers.USER}/${TestServers.PASSWORD})")
                println("CalDAV/CardDAV ${dav.origin}, cloud ${cloud.baseUrl()}")
                val activity = startMainActivity()
                // The sections load on background threads: wait until no loading line is left.
                runCatching { ComposeNodes(activity).settle { nodes -> nodes.none { ComposeNodes(activity).texts(it).any { text -> text.endsWith("…") } } } }
                val window = activity.window.decorView
                println("Visible text: ${visibleTexts(window)}")
                val screenshot = File("target/start-screenshot.png")
                writeScreenshot(window, screenshot)
                println("Screenshot: ${screenshot.absolutePath}")
            }
        }
        mail.stop()
    }
}
