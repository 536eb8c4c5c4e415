package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal object DefaultAccountProviderDiscovery : AccountProviderDiscovery {
    override suspend fun discover(emailAddress: String): ProviderDiscoveryResult =
        coroutineScope {
            val normalizedEmail = emailAddress.trim()
            // An address without a usable domain fails here, before any lookup is started.
            val domain = normalizedEmail.accountEmailDomain()
                ?: throw IllegalArgumentException("Bitte eine gültige E-Mail-Adresse eingeben.")
            // The CalDAV lookup runs in parallel; failures other than cancellation yield no endpoint.
            val calendarLookup = async {
                try {
                    lookupCalendarEndpoint(domain)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    null
                }
            }
            val mxHosts =
                try {
                    lookupMailMxHosts(domain)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    emptyList()
                }
            val profiles = resolveMailProviderProfiles(
                normalizedEmail = normalizedEmail,
                domain = domain,
                mxHosts = mxHosts,
            )
            // The calendar result is awaited last, so the CalDAV lookup overlaps both the MX
            // lookup and profile resolution.
            ProviderDiscoveryResult(
                normalizedEmail = normalizedEmail,
                domain = domain,
                mxHosts = mxHosts,
                profile = profiles,
                caldav = calendarLookup.await(),
            )
        }

    val STRATO = ProviderConnectionProfile(
        provider = AccountProvider.STRATO,
        providerName = "STRATO",
        imapHost = "imap.strato.de",
        imapPort = 993,
        smtpHost = "smtp.strato.de",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        requiresManualServerSettings = true,
        instruction = "IMAP und SMTP über SSL/TLS; CalDAV kann anschließend ergänzt werden.",
    )

    val GOOGLE = ProviderConnectionProfile(
        provider = AccountProvider.GOOGLE,
        providerName = "Google",
        imapHost = "imap.gmail.com",
        imapPort = 993,
        smtpHost = "smtp.gmail.com",
        smtpPort = 465,
        authentication = AccountAuthentication.OAUTH2,
        requiresManualServerSettings = true,
        instruction = "",
    )

    /**
     * Port 587 is paired with STARTTLS and 993 with TLS, so a port and its security mode have to
     * change together.
     */
    val MICROSOFT = ProviderConnectionProfile(
        provider = AccountProvider.MICROSOFT,
        providerName = "Microsoft",
        imapHost = "outlook.office365.com",
        imapPort = 993,
        smtpHost = "smtp.office365.com",
        smtpPort = 587,
        authentication = AccountAuthentication.OAUTH2,
        requiresManualServerSettings = true,
        instruction = "",
        imapSecurity = MailTlsMode.TLS,
        smtpSecurity = MailTlsMode.STARTTLS,
    )

    val APPLE = ProviderConnectionProfile(
        provider = AccountProvider.APPLE,
        providerName = "Apple iCloud",
        imapHost = "imap.mail.me.com",
        imapPort = 993,
        smtpHost = "smtp.mail.me.com",
        smtpPort = 587,
        authentication = AccountAuthentication.APP_PASSWORD,
        requiresManualServerSettings = true,
        instruction = "iCloud Mail verwendet IMAP mit TLS und SMTP mit STARTTLS.",
        imapSecurity = MailTlsMode.TLS,
        smtpSecurity = MailTlsMode.STARTTLS,
    )

    val NETCOLOGNE = netMailProfile(
        provider = AccountProvider.NETCOLOGNE,
        providerName = "NetCologne",
        domain = "netcologne.de",
    )

    val NETAACHEN = netMailProfile(
        provider = AccountProvider.NETAACHEN,
        providerName = "NetAachen",
        domain = "netaachen.de",
    )

    /**
     * Hosts stay empty here, so requiresManualServerSettings is set and the servers have to be
     * entered by hand.
     */
    val OTHER = ProviderConnectionProfile(
        provider = AccountProvider.OTHER,
        providerName = "Anderer Anbieter",
        imapHost = "",
        imapPort = 993,
        smtpHost = "",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        requiresManualServerSettings = true,
        instruction = "Keine eindeutige Providerkonfiguration gefunden. Die Server können manuell eingetragen werden.",
    )

    /**
     * Hosts are built by prefix. For example, "netcologne.de" gives imap.netcologne.de:993 and
     * smtp.netcologne.de:465, both with implicit TLS.
     */
    private fun netMailProfile(
        provider: AccountProvider,
        providerName: String,
        domain: String,
    ): ProviderConnectionProfile = ProviderConnectionProfile(
        provider = provider,
        providerName = providerName,
        imapHost = "imap.$domain",
        imapPort = 993,
        smtpHost = "smtp.$domain",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        requiresManualServerSettings = true,
        instruction = "",
        imapSecurity = MailTlsMode.TLS,
        smtpSecurity = MailTlsMode.TLS,
    )
}
