/*
 * Suspends while mapping an email address to a ProviderDiscoveryResult. Implementations supply the
 * lookup.
 */
package de.teltedex.caldavmail.domain

interface AccountProviderDiscovery {
    suspend fun discover(
        emailAddress: String,
    ): ProviderDiscoveryResult
}
