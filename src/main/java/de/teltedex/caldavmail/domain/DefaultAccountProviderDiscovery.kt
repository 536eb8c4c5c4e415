/*
 * Finds mail and calendar settings for an email address. The address is trimmed and its domain
 * extracted, then the MX lookup and the CalDAV lookup run at the same time, and the MX hosts feed
 * the profile resolution. A failed lookup gives an empty MX list or a null endpoint, but
 * cancellation still propagates. The object also holds fixed connection profiles for known
 * providers and a fallback with blank hosts.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal object DefaultAccountProviderDiscovery : AccountProviderDiscovery {
    override suspend fun discover(emailAddress: String): ProviderDiscoveryResult =
        coroutineScope {
            val normalizedEmail = emailAddress.trim()
            // An address without a usable domain throws here, before any lookup has started, with
            // a user-facing message.
            val domain = accountEmailDomain(normalizedEmail)
                ?: throw IllegalArgumentException("Bitte eine gültige E-Mail-Adresse eingeben.")
            // The CalDAV lookup runs in parallel; failures other than cancellation yield no endpoint.
            val calendarLookup = async {
                try {
                    lookupCalendarEndpoint(domain)
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that a cancelled scope ends the job instead of
                    // reporting it as "no endpoint".
                    throw cancelled
                } catch (error: Exception) {
                    null
                }
            }
            // The MX lookup runs on the calling coroutine while the calendar lookup is still in
            // flight. A failure becomes an empty list so that profile resolution still runs.
            val mxHosts =
                try {
                    lookupMailMxHosts(domain)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    emptyList()
                }
            val profiles = resolveMailProviderProfiles(
                address = normalizedEmail,
                domain = domain,
                mxHosts = mxHosts,
            )
            // Awaiting last lets the calendar lookup overlap with the MX lookup and with profile
            // resolution. The result keeps the trimmed address, not the raw input.
            ProviderDiscoveryResult(
                emailAddress = normalizedEmail,
                domain = domain,
                mxHosts = mxHosts,
                profiles = profiles,
                calendarEndpoint = calendarLookup.await(),
            )
        }

    /**
     * STRATO and GOOGLE set no TLS modes, so they use whatever defaults ProviderConnectionProfile
     * declares.
     */
    val STRATO = ProviderConnectionProfile(
        provider = AccountProvider.STRATO,
        displayName = "STRATO",
        imapHost = "imap.strato.de",
        imapPort = 993,
        smtpHost = "smtp.strato.de",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        setupAvailable = true,
        detail = "IMAP und SMTP über SSL/TLS; CalDAV kann anschließend ergänzt werden.",
    )

    val GOOGLE = ProviderConnectionProfile(
        provider = AccountProvider.GOOGLE,
        displayName = "Google",
        imapHost = "imap.gmail.com",
        imapPort = 993,
        smtpHost = "smtp.gmail.com",
        smtpPort = 465,
        authentication = AccountAuthentication.OAUTH2,
        setupAvailable = true,
        detail = "",
    )

    /**
     * SMTP on port 587 is paired with STARTTLS, while IMAP on port 993 uses direct TLS.
     */
    val MICROSOFT = ProviderConnectionProfile(
        provider = AccountProvider.MICROSOFT,
        displayName = "Microsoft",
        imapHost = "outlook.office365.com",
        imapPort = 993,
        smtpHost = "smtp.office365.com",
        smtpPort = 587,
        authentication = AccountAuthentication.OAUTH2,
        setupAvailable = true,
        detail = "",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.STARTTLS,
    )

    val APPLE = ProviderConnectionProfile(
        provider = AccountProvider.APPLE,
        displayName = "Apple iCloud",
        imapHost = "imap.mail.me.com",
        imapPort = 993,
        smtpHost = "smtp.mail.me.com",
        smtpPort = 587,
        authentication = AccountAuthentication.APP_PASSWORD,
        setupAvailable = true,
        detail = "iCloud Mail verwendet IMAP mit TLS und SMTP mit STARTTLS.",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.STARTTLS,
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
     * Both host names are empty, so the user has to enter the servers by hand. Only the default
     * ports are filled in.
     */
    val OTHER = ProviderConnectionProfile(
        provider = AccountProvider.OTHER,
        displayName = "Anderer Anbieter",
        imapHost = "",
        imapPort = 993,
        smtpHost = "",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        setupAvailable = true,
        detail = "Keine eindeutige Providerkonfiguration gefunden. Die Server können manuell eingetragen werden.",
    )

    /**
     * Builds a profile from a domain pattern. For example, "netaachen.de" gives imap.netaachen.de
     * on port 993 and smtp.netaachen.de on port 465, both with direct TLS and password login.
     */
    private fun netMailProfile(
        provider: AccountProvider,
        providerName: String,
        domain: String,
    ): ProviderConnectionProfile = ProviderConnectionProfile(
        provider = provider,
        displayName = providerName,
        imapHost = "imap.$domain",
        imapPort = 993,
        smtpHost = "smtp.$domain",
        smtpPort = 465,
        authentication = AccountAuthentication.PASSWORD,
        setupAvailable = true,
        detail = "",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.TLS,
    )
}
