/*
 * Runs connection checks for an account draft on the IO dispatcher and turns the protocol-layer
 * results into domain states. Calendar-only drafts, where supportsMail is false, get just a CalDAV
 * discovery, and IMAP and SMTP are reported as successful because they are not required. Mail
 * drafts go through ConnectionTester for all three protocols, and the start, success, error and
 * partial-failure events are logged to the diagnostic service. testMail checks one mail protocol
 * on its own.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery
import de.teltedex.caldavmail.protocol.ConnectionTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JvmAccountConnectionTester : AccountConnectionTester {
    override suspend fun test(account: AccountDraft): ConnectionTestSummary {
        return withContext(Dispatchers.IO) {
            // Calendar-only path: a discovery that returns counts as a working CalDAV connection.
            // Any Exception, including one from building the settings, becomes a failed CalDAV
            // state while mail stays marked as not required.
            if (!account.supportsMail()) {
                try {
                    CalDavCalendarDiscovery().discover(account.toProtocolSettings())
                    ConnectionCheckState(
                        success = true,
                        detail = "Für dieses Kalenderkonto nicht erforderlich.",
                    ).let { mail ->
                        ConnectionTestSummary(
                            imap = mail,
                            smtp = mail,
                            calDav = ConnectionCheckState(true, "CalDAV-Verbindung erfolgreich."),
                        )
                    }
                } catch (error: Exception) {
                    ConnectionCheckState(
                        success = true,
                        detail = "Für dieses Kalenderkonto nicht erforderlich.",
                    ).let { mail ->
                        ConnectionTestSummary(
                            imap = mail,
                            smtp = mail,
                            calDav = ConnectionCheckState(false, error.message ?: "CalDAV-Verbindung fehlgeschlagen."),
                        )
                    }
                }
            } else {
                try {
                    val diagnostics = defaultDiagnosticService()
                    val detail = ""
                    diagnostics.info("connection.test" + ".start", detail, true)
                    // A failing test is logged and then rethrown. Only an IllegalArgumentException
                    // is turned into a summary further down, so any other throwable reaches the
                    // caller.
                    val report = try {
                        ConnectionTester().test(account.toProtocolSettings()).also {
                            diagnostics.info("connection.test" + ".success", detail, true)
                        }
                    } catch (error: Throwable) {
                        diagnostics.error("connection.test", error, detail)
                        throw error
                    }
                    // A partly failed report is still returned as a summary. The warning records
                    // which of the three checks did not succeed, for example imap=true smtp=false
                    // caldav=true.
                    if (!report.isSuccessful) {
                        defaultDiagnosticService().warning(
                            "connection.test.failed",
                            "imap=${report.imap.isSuccess} smtp=${report.smtp.isSuccess} caldav=${report.calDav.isSuccess}",
                        )
                    }
                    ConnectionTestSummary(
                        imap = report.imap.toState(),
                        smtp = report.smtp.toState(),
                        calDav = report.calDav.toState(),
                    )
                } catch (error: IllegalArgumentException) {
                    // Invalid settings fail all three protocols with the same message, because no
                    // check could run.
                    ConnectionCheckState(false, error.message ?: "Kontoeinstellungen sind ungültig.").let { failure ->
                        ConnectionTestSummary(failure, failure, failure)
                    }
                }
            }
        }
    }

    override suspend fun testMail(account: AccountDraft, protocol: MailConnectionProtocol): ConnectionCheckState {
        return withContext(Dispatchers.IO) {
            try {
                // The port of the protocol not being checked is replaced by a fixed value.
                val scopedAccount = when (protocol) {
                    // For example, an IMAP check on a draft whose smtpPort is 0 builds its
                    // settings with port 465 instead.
                    MailConnectionProtocol.IMAP -> account.copy(smtpPort = 465)
                    MailConnectionProtocol.SMTP -> account.copy(imapPort = 993)
                }
                val settings = scopedAccount.toProtocolSettings()
                val report = ConnectionTester().let { tester ->
                    when (protocol) {
                        MailConnectionProtocol.IMAP -> tester.checkImap(settings)
                        MailConnectionProtocol.SMTP -> tester.checkSmtp(settings)
                    }
                }
                // The single protocol report becomes the state directly. An
                // IllegalArgumentException from building the settings or from the check yields a
                // failed state instead of propagating.
                report.toState()
            } catch (error: IllegalArgumentException) {
                ConnectionCheckState(false, error.message ?: "Kontoeinstellungen sind ungültig.")
            }
        }
    }
}
