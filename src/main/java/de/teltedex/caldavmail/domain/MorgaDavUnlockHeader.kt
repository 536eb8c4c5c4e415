/*
 * Holds a collection id, epoch, vault id and key wrappings, and its toString prints none of them.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavUnlockHeader(
    val collectionId: String,
    val epoch: Long,
    val vaultId: String,
    val wrappings: List<MorgaVaultKeyWrapping>,
) {
    override fun toString(): String = "MorgaDavUnlockHeader([redacted])"
}
