/*
 * Keeps two sets of preferences per user and stores them as one UI-value string. The key comes
 * from a hash of the user id. save and load must agree on enum names and the separators.
 */
package de.teltedex.caldavmail.domain

/** Stored as "local|followVault", each part a comma-separated list of preference names. */
data class VaultPreferencePolicy(
    val local: Set<VaultPreference> = emptySet(),
    val followVault: Set<VaultPreference> = emptySet(),
) {
    suspend fun save(store: PreferencesStore, userId: String) {
        store.saveUiValue(
            storageKey(userId),
            local.joinToString(",") + "|" + followVault.joinToString(","),
        )
    }

    companion object {
        /**
         * The key holds a hash of the user id rather than the id itself.
         */
        private fun storageKey(userId: String): String =
            "vault-preferences-${secureStorageKeyHash(userId)}"

        /**
         * A missing value gives two empty sets. For "A,B|", local is A and B and followVault is
         * empty.
         */
        suspend fun load(store: PreferencesStore, userId: String): VaultPreferencePolicy {
            val stored = store.loadUiValue(storageKey(userId))
            val parts = stored.orEmpty().split('|')
            val local = loadKeys(parts, 0)
            val followVault = loadKeys(parts, 1)
            return VaultPreferencePolicy(
                local = local,
                followVault = followVault,
            )
        }

        /**
         * Unknown or blank names are dropped instead of failing, and linkedSetOf keeps the stored
         * order and removes duplicates.
         */
        private fun loadKeys(parts: List<String>, index: Int): Set<VaultPreference> =
            parts.getOrNull(index).orEmpty()
                .split(',')
                .mapNotNullTo(linkedSetOf()) { name ->
                    VaultPreference.entries.firstOrNull { it.name == name }
                }
    }
}
