/*
 * Maps an account's domain and MX hosts to provider connection profiles, falling back to
 * autoconfig lookups when the provider is unknown, and derives autofill choices and DAV endpoint
 * suggestions from those profiles. providerProfilesFor is the shared classifier. The other
 * functions first call it with an empty MX list to test whether the domain alone is recognised.
 * Network lookups are passed in as suspend lambdas with defaults, so callers can replace them.
 */
package de.teltedex.caldavmail.domain

internal const val STRATO_DAV_HOST = "dav.webmail.strato.de"

internal fun defaultAccountProviderDiscovery(): AccountProviderDiscovery = DefaultAccountProviderDiscovery

internal fun microsoftMailProviderProfile(): ProviderConnectionProfile = DefaultAccountProviderDiscovery.MICROSOFT

internal suspend fun resolveMailProviderProfiles(
    address: String,
    domain: String,
    mxHosts: List<String>,
    autoconfig: suspend (email: String, mxHost: String?) -> ProviderConnectionProfile? = ::lookupMailAutoconfig,
): List<ProviderConnectionProfile> {
    // Domain-only classification yields exactly one profile, because the when takes at most one
    // branch and OTHER fills an empty result, so single() holds. For example, netcologne.de
    // returns NETCOLOGNE without any autoconfig call.
    val knownDomain = providerProfilesFor(domain, emptyList()).single()
    if (knownDomain.provider != AccountProvider.OTHER) return listOf(knownDomain)
    val inferred = providerProfilesFor(domain, mxHosts)
    val mxProfile = inferred.single()
    // If the MX-inferred provider already supplies servers and does not use OAuth2, autoconfig is
    // tried without an MX host. A result from it replaces the inferred list.
    if (mxProfile.suppliesMailServers && mxProfile.authentication != AccountAuthentication.OAUTH2) {
        val directAutoconfig = autoconfig(address, null)
        return directAutoconfig?.let(::listOf) ?: inferred
    }

    val discovered = autoconfig(address, mxHosts.firstOrNull())
    // A recognised MX provider plus an autoconfig hit keeps only the discovered profile. Otherwise
    // any discovered profile is listed ahead of the inferred ones.
    return if (discovered != null && mxProfile.provider != AccountProvider.OTHER) {
        listOf(discovered)
    } else {
        listOfNotNull(discovered) + inferred
    }
}

internal fun providerProfilesFor(
    domain: String,
    mxHosts: List<String>,
): List<ProviderConnectionProfile> {
    val result = mutableListOf<ProviderConnectionProfile>()
    val normalizedDomain = domain.trim().trim(*charArrayOf()).lowercase()
    val normalizedMx = mxHosts.map { it.trim().trim(*charArrayOf()).lowercase() }

    when {
        normalizedDomain == "netcologne.de" -> result += DefaultAccountProviderDiscovery.NETCOLOGNE
        normalizedDomain == "netaachen.de" -> result += DefaultAccountProviderDiscovery.NETAACHEN
        normalizedDomain in setOf("gmail.com", "googlemail.com") ||
                normalizedMx.hasMxDomain("google.com") ||
                normalizedMx.hasMxDomain("googlemail.com") -> result += DefaultAccountProviderDiscovery.GOOGLE
        normalizedDomain in setOf("", "", "", "") ||
                normalizedMx.hasMxDomain("mail.protection.outlook.com") ->
            result += DefaultAccountProviderDiscovery.MICROSOFT
        normalizedDomain in setOf("", "", "") ||
                normalizedMx.hasMxDomain("icloud.com") -> result += DefaultAccountProviderDiscovery.APPLE
        normalizedMx.hasMxDomain("rzone.de") -> result += DefaultAccountProviderDiscovery.STRATO
    }

    if (result.isEmpty()) result += DefaultAccountProviderDiscovery.OTHER
    // distinctBy keeps the first profile for each provider. Since only one when branch can match,
    // the list has exactly one entry.
    return result.distinctBy { it.provider }
}

// True when any MX host is the given domain or one of its subdomains.
private fun List<String>.hasMxDomain(suffix: String): Boolean =
    any { host -> host == suffix || host.endsWith(".$suffix") }

/**
 * The profile with a suggested username wins if it is the only one. Otherwise the sole ready
 * profile is used, but null comes back when that profile differs from the domain-only one and
 * needs OAuth2.
 */
internal fun ProviderDiscoveryResult.mailProfileForAutofill(): ProviderConnectionProfile? {
    val direct = providerProfilesFor(domain, emptyList()).single()
    val readyProfiles = profiles.filter { it.suppliesMailServers }
    return readyProfiles.singleOrNull { it.suggestedUsername != null }
        ?: readyProfiles.singleOrNull()?.takeUnless {
            it != direct && it.authentication == AccountAuthentication.OAUTH2
        }
}

internal val gmxDavDomains = setOf(
    "", "", "", "", "",
)

internal suspend fun lookupDavEndpointSuggestion(
    domain: String,
    service: DavService,
    discover: suspend (String) -> String? = service.lookup,
    lookupMx: suspend (String) -> List<String> = ::lookupMailMxHosts,
): String? {
    // A discovered endpoint is returned at once. The fallbacks below apply only when discovery
    // returns null.
    discover(domain)?.let { return it }
    val endpointDomain = when (domain) {
        "" -> ""
        else -> ""
    }
    if (domain in gmxDavDomains) {
        return when (service) {
            DavService.CALENDAR -> "https://caldav.$endpointDomain/"
            DavService.ADDRESS_BOOK -> "https://carddav.$endpointDomain/CardDavProxy/carddav/current-user-principal-uri/"
        }
    }
    // MX hosts are looked up only for domains outside gmxDavDomains. An MX under rzone.de yields
    // service.stratoUrl, and anything else yields null.
    val isStrato = providerProfilesFor(domain = domain, mxHosts = lookupMx(domain)).any {
        it.provider == AccountProvider.STRATO
    }
    return service.stratoUrl.takeIf { isStrato }
}

// Lower-cased domain of a plausible single e-mail address, or null.
internal fun accountEmailDomain(address: String): String? {
    val normalized = address.trim()
    val domain = normalized.substringAfter('@', "").trimEnd(*charArrayOf()).lowercase()
    return normalized.takeIf {
        it.count { character -> character == '@' } == 1 &&
            it.substringBefore('@').isNotBlank() &&
            it.none { character -> character.isWhitespace() || character.isISOControl() } &&
            domain.contains('.')
    }?.let { domain }
}

/**
 * Wraps explicitly found server settings as an OTHER-provider password profile. The username
 * becomes suggestedUsername, which mailProfileForAutofill prefers.
 */
internal fun discoveredMailProfile(
    name: String,
    imapHost: String,
    imapPort: Int,
    smtpHost: String,
    smtpPort: Int,
    username: String,
    imapTlsMode: MailTlsMode,
    smtpTlsMode: MailTlsMode,
): ProviderConnectionProfile = ProviderConnectionProfile(
    provider = AccountProvider.OTHER,
    displayName = name,
    imapHost = imapHost,
    imapPort = imapPort,
    smtpHost = smtpHost,
    smtpPort = smtpPort,
    authentication = AccountAuthentication.PASSWORD,
    setupAvailable = true,
    detail = "",
    suggestedUsername = username,
    imapTlsMode = imapTlsMode,
    smtpTlsMode = smtpTlsMode,
)
