package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.COLLECTED_MAIL_BOOK_ID
import de.teltedex.caldavmail.domain.COLLECT_MAIL_ADDRESSES_PREFERENCE
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** M2 from the start: with "Collect recipients of sent mail" on, a sent mail's recipient is collected. */
class MailCollectedRecipientFromStartTest : MailWorkspaceFromStart() {
    @Test
    fun recipientOfASentMailIsCollected() {
        runBlocking { defaultPreferencesStore().saveUiValue(COLLECT_MAIL_ADDRESSES_PREFERENCE, "true") }
        val ui = withAccount()
        ui.compose("Bericht")
        ui.click(i18n.text("outbox.send"))
        ui.await { server.mail.receivedMessages.firstOrNull { it.subject == "Bericht" } }
        // Read off the main thread, which keeps running the app: its store work resumes there.
        var read = CompletableFuture.completedFuture<String?>(null)
        ui.await {
            if (read.isDone && read.get() == null) read = CompletableFuture.supplyAsync {
                runBlocking { defaultAddressBookRepository().contacts(COLLECTED_MAIL_BOOK_ID) }
                    .flatMap { it.card.values("EMAIL") }.firstOrNull { it == "bob@example.test" }
            }
            read.getNow(null)
        }
    }
}
