/*
 * Throws IllegalStateException unless the global identity value still equals the captured one and
 * the controller accepts the session. With requireUnlockedVault set, the stored vault state is
 * checked as well.
 */
package de.teltedex.caldavmail.domain

/** Prüft bindendes MOrga-Konto und, falls verlangt, den entsperrten Tresor. */
private class HostedDavBindingGuard(
    private val identity: Long,
    private val controller: MorgaCloudController,
    private val session: MorgaCloudSession,
    private val requireUnlockedVault: Boolean,
) {
    suspend operator fun invoke() {
        check(morgaCloudIdentityChanges.value == identity) {
            "Das angemeldete MOrga-Konto hat sich geändert."
        }
        controller.requireCurrentAccount(session)
        if (requireUnlockedVault) {
            val vaultState = controller.vaultStateStore.load()
            // A missing state, a state for another user or a blank vault key each fail here.
            check(vaultState != null && vaultState.userId == session.userId && vaultState.vaultKey.isNotBlank()) {
                "Bitte zuerst den MOrga-Tresor entsperren."
            }
        }
    }
}
