/*
 * Finishes a vault sync by applying the snapshot only when something changed, then saving the
 * policy with its followVault set cleared.
 */
package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.finishKnownVaultSync(
    changed: Boolean,
    fresh: MorgaCloudSession,
    local: MorgaVaultSnapshot,
    applied: MorgaVaultSnapshot,
    policy: VaultPreferencePolicy,
) {
    if (changed) applyVaultSnapshot(fresh.userId, local, applied)
    if (policy.followVault.isNotEmpty()) {
        policy.copy(followVault = emptySet()).save(preferencesStore, fresh.userId)
    }
}
