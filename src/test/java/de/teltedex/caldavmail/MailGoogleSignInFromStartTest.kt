package de.teltedex.caldavmail

import com.google.android.gms.auth.api.identity.Identity
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** M10 from the start: a Google account signed in through the sign-in stand-in is saved and shows its inbox. */
class MailGoogleSignInFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun googleAccountSignedInThroughTheStandInShowsItsInbox() {
        // The local mail server stands in for Google's: it takes the stand-in's token as XOAUTH2 login.
        val user = server.mail.setUser("alice@gmail.com", "alice@gmail.com", "stand-in-token")
        user.deliver(MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress("bob@example.test"))
            setRecipients(MimeMessage.RecipientType.TO, "alice@gmail.com")
            subject = "Willkommen"
            setText("Hallo", "UTF-8")
            saveChanges()
        })
        System.setProperty("morga.providerMailServer", "127.0.0.1:${server.mail.imaps.port}:${server.mail.smtps.port}")
        // The user grants the app mail access on the consent screen.
        Identity.grantForTest("alice@gmail.com", "stand-in-token")
        val ui = ComposeNodes(open(MainActivity::class.java))
        ui.type(i18n.text("account.email"), "alice@gmail.com")
        ui.click(i18n.text("account.google_sign_in"))
        ui.click(i18n.text("account.google_connect"))
        ui.shows("Willkommen")
        // Read off the main thread, which keeps running the app.
        var read = CompletableFuture.completedFuture<String?>(null)
        ui.await {
            if (read.isDone && read.get() == null) read = CompletableFuture.supplyAsync {
                runBlocking { defaultAccountStore().list() }.firstOrNull { it.emailAddress == "alice@gmail.com" }?.emailAddress
            }
            read.getNow(null)
        }
    }
}
