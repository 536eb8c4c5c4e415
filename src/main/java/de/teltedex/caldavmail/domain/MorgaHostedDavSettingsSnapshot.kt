/*
 * Bundles owned inventory, DAV access and a name map in one value.
 */
package de.teltedex.caldavmail.domain

data class MorgaHostedDavSettingsSnapshot(
    val inventory: MorgaOwnedInventory,
    val access: MorgaDavAccess,
    val names: Map<String, String>,
)
