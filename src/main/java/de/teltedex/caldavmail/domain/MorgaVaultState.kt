package de.teltedex.caldavmail.domain

/**
 * Equality and hashCode still cover vaultKey, though toString prints only revision.
 */
data class MorgaVaultState(
    val userId: String,
    val vaultId: String,
    val vaultKey: String,
    val revision: Long,
    val plaintextHash: String,
    val baseline: String? = null,
) {
    // Keeps the vault key and other sensitive fields out of logs.
    override fun toString(): String =
        "MorgaVaultState(revision=$revision)"
}
