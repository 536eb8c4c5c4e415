/*
 * Holds discovery output for one address: its domain, MX hosts, candidate profiles and optional
 * calendar endpoint.
 */
package de.teltedex.caldavmail.domain

data class ProviderDiscoveryResult(
    val emailAddress: String,
    val domain: String,
    val mxHosts: List<String>,
    val profiles: List<ProviderConnectionProfile>,
    val calendarEndpoint: String? = null
)
