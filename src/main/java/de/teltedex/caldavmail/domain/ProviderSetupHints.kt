/*
 * Maps an account's email domain, IMAP host or CalDAV URL to a provider hint key, using one fixed
 * table of hints. Each lookup returns the key of the first matching entry, or null when no entry
 * matches.
 */
package de.teltedex.caldavmail.domain

private data class ProviderSetupHints(
    val mailDomains: Set<String>,
    val imapHost: String,
    val mailHint: String,
    val calDavHost: String,
    val calDavHint: String
)

private val providerSetupHints = listOf(
    ProviderSetupHints(
        mailDomains = setOf("", ""),
        imapHost = "imap.gmx.net",
        mailHint = "account.provider_hint_gmx_imap",
        calDavHost = "caldav.gmx.net",
        calDavHint = "account.provider_hint_gmx_caldav"
    )
)

fun mailProviderSetupHint(email: String, imapHost: String): String? {
    /**
     * The IMAP host is trimmed and compared case-insensitively, and either the host or the email's
     * domain can select the entry.
     */
    return providerSetupHints.firstOrNull { provider ->
        imapHost.trim().trimEnd(*charArrayOf()).equals(provider.imapHost, ignoreCase = true) ||
            accountEmailDomain(email) in provider.mailDomains
    }?.mailHint
}

fun calDavProviderSetupHint(url: String, username: String): String? {
    // Host part of an https URL, if the URL has one
    val host = Regex("^https://([a-z0-9.-]+)(?=[:/?#]|$)", RegexOption.IGNORE_CASE)
        .find(url.trim())
        ?.groupValues
        ?.get(1)
        ?.trimEnd(*charArrayOf())
    // A URL that is not https gives a null host, which matches no entry. The username's domain is
    // used only when the URL is blank.
    return providerSetupHints.firstOrNull { provider ->
        provider.calDavHost.equals(host, ignoreCase = true) ||
            (url.isBlank() && accountEmailDomain(username) in provider.mailDomains)
    }?.calDavHint
}
