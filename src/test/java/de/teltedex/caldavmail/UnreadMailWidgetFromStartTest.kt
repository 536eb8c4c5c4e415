/*
 * Checks that a mail widget bound before the app starts is redrawn once a mail account is added
 * through the start screen's form. A local test mail server holds one delivered mail. Widget id 5
 * is bound to the mail section's provider through Robolectric's AppWidgetManager shadow, and the
 * form is filled with the server's IMAPS and SMTPS ports. Only after the inbox shows the mail are
 * the widget's rendered views polled.
 */
package de.teltedex.caldavmail

import android.appwidget.AppWidgetManager
import android.widget.TextView
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MailTestServer
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.workspaceWidgetLabelKey
import de.teltedex.caldavmail.domain.workspaceWidgetProvider
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** A4 from the start: a mail account added redraws a placed unread-mail widget with its inbox's unread count. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UnreadMailWidgetFromStartTest {
    @Test
    fun mailAccountAddedUpdatesThePlacedUnreadMailWidget() {
        MailTestServer().use { server ->
            server.deliver("Willkommen")
            val app = RuntimeEnvironment.getApplication()
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            // Id 5 is arbitrary but must match the getViewFor(5) lookup below.
            widgets.bindAppWidgetId(5, workspaceWidgetProvider(app, AppSection.MAIL))
            val ui = ComposeNodes(startMainActivity())
            val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
            ui.type(i18n.text("account.email"), "alice@example.test")
            ui.type(i18n.text("account.password"), "secret")
            ui.type(i18n.text("account.imap_host"), "127.0.0.1")
            ui.type(i18n.text("account.imap_port"), server.mail.imaps.port.toString())
            ui.type(i18n.text("account.smtp_host"), "127.0.0.1")
            ui.type(i18n.text("account.smtp_port"), server.mail.smtps.port.toString())
            ui.click(i18n.text("account.test_and_save"))
            // Waiting for the mail in the inbox means the account was saved and read before the
            // widget is checked.
            ui.shows("Willkommen")
            // The widget names the section and counts the new account's one unread inbox mail.
            fun text(id: Int) = widgets.getViewFor(5)?.findViewById<TextView>(id)?.text?.toString()
            // Until the first redraw getViewFor can give null, so both texts are null and settle
            // keeps waiting instead of failing.
            ui.settle {
                text(R.id.workspace_widget_title) == i18n.text(workspaceWidgetLabelKey(AppSection.MAIL)) &&
                    text(R.id.workspace_widget_body) == "${i18n.text("mail.unread_only")}: 1"
            }
        }
    }
}
