package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.selectHostedDavCollectionKeyGuard(
    guard: suspend () -> Unit,
): suspend () -> Unit {
    // Captured once before selection, so any later change to the stored vault state fails every
    // guard call.
    val state = vaultStateStore.load()
    // Runs the guard, then fails if the stored vault state no longer matches.
    val keyGuard: suspend () -> Unit = {
        guard()
        check(vaultStateStore.load() == state) {
            "Der lokale Schlüsselzustand wurde geändert."
        }
    }
    return keyGuard
}
