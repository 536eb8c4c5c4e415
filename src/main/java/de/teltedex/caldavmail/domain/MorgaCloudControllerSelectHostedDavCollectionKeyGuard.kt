package de.teltedex.caldavmail.domain

private suspend fun MorgaCloudController.selectHostedDavCollection(
    collection: HostedDavCollection?,
    guard: suspend () -> Unit,
): HostedDavCollection? {
    // Captured once before selection, so any later change to the stored vault state fails every
    // guard call.
    val state = vaultState
    // Runs the guard, then fails if the stored vault state no longer matches.
    val keyGuard: suspend () -> Unit = {
        guard()
        check(vaultStateStore.load() == state) {
            "Der lokale Schlüsselzustand wurde geändert."
        }
    }
    return realEncryptedSelections.selectCollection(collection, keyGuard)
}
