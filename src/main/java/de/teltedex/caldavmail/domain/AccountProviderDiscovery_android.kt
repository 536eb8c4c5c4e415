/*
 * Finds provider settings for a domain or address on Android, running each lookup on the IO
 * dispatcher. MX hosts come from a dnsjava query, calendar and address-book endpoints from
 * DavEndpointDiscovery, and mail server settings from MailAutoconfiguration mapped into a
 * connection profile. The DNS paths use a resolver built from the device's DNS servers.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.DavEndpointDiscovery
import de.teltedex.caldavmail.protocol.MailAutoconfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.MXRecord
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type
import org.xbill.DNS.config.AndroidResolverConfigProvider
import java.net.InetSocketAddress

internal suspend fun lookupMailMxHosts(domain: String): List<String> = withContext(Dispatchers.IO) {
    // With no application context or no device DNS server there is no resolver, so the result is
    // an empty list rather than an error.
    val resolver = mailDnsResolver() ?: return@withContext emptyList()
    // The trailing dot makes the name absolute.
    val lookup = Lookup("$domain.", Type.MX)
    lookup.setResolver(resolver)
    // A null answer becomes empty; hosts sort by ascending MX priority, so 10 B.example. and 5
    // a.example. give a.example, b.example.
    lookup.run()
        .orEmpty()
        .filterIsInstance<MXRecord>()
        .sortedBy(MXRecord::getPriority)
        .map { record -> record.target.toString(true).trimEnd('.').lowercase() }
        .distinct()
}

internal suspend fun lookupCalendarEndpoint(domain: String): String? = withContext(Dispatchers.IO) {
    DavEndpointDiscovery.discover(DavEndpointDiscovery.Kind.CALENDAR, domain, mailDnsResolver())
}

internal suspend fun lookupAddressBookEndpoint(domain: String): String? = withContext(Dispatchers.IO) {
    DavEndpointDiscovery.discover(DavEndpointDiscovery.Kind.ADDRESS_BOOK, domain, mailDnsResolver())
}

private fun mailDnsResolver(): ExtendedResolver? {
    val context = secureStorageApplicationContext() ?: return null
    // The context is set before initialize so the provider can read the system's DNS servers.
    AndroidResolverConfigProvider.setContext(context)
    val provider = AndroidResolverConfigProvider().apply { initialize() }
    // An empty server list yields null, never an ExtendedResolver without members.
    return provider.servers()
        .takeIf(List<InetSocketAddress>::isNotEmpty)
        ?.map { server -> SimpleResolver(server) }
        ?.let { resolvers -> ExtendedResolver(resolvers) }
}

internal suspend fun lookupMailAutoconfig(
    address: String,
    preferredMxHost: String?
): ProviderConnectionProfile? = withContext(Dispatchers.IO) {
    // No discovery result gives null; TLS modes are matched by constant name, so valueOf throws if
    // the two enums differ.
    MailAutoconfiguration.discover(address, preferredMxHost)?.let { discovered ->
        discoveredMailProfile(
            discovered.name(),
            discovered.imapHost(),
            discovered.imapPort(),
            discovered.smtpHost(),
            discovered.smtpPort(),
            discovered.username(),
            MailTlsMode.valueOf(discovered.imapTlsMode().name),
            MailTlsMode.valueOf(discovered.smtpTlsMode().name)
        )
    }
}
